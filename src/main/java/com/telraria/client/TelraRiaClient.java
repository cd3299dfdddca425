/*
 * Runs only on the client and binds the market menu type to MarketScreen, so opening that menu
 * shows the terminal's screen.
 */
package com.telraria.client;

import com.telraria.TelraRiaMod;
import com.telraria.market.MarketScreen;
import com.telraria.market.TelraRiaHandler;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = TelraRiaMod.MODID, value = Dist.CLIENT)
public class TelraRiaClient {

    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        // MARKET_MENU must already be registered through the menu register attached in the mod
        // constructor.
        event.register(TelraRiaHandler.MARKET_MENU.get(), MarketScreen::new);
    }
}
