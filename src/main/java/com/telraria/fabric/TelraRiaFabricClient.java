/*
 * Client entry point. It links MARKET_MENU to MarketScreen::new through class_3929.method_17542
 * and hooks the two server-to-client packets to MarketClientPackets.
 */
package com.telraria.fabric;

import com.telraria.TelraRiaCommon;
import com.telraria.client.MarketClientPackets;
import com.telraria.market.MarketScreen;
import com.telraria.market.TelraRiaHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3929;

public class TelraRiaFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The screen factory for this menu type is bound here, during client initialization.
        class_3929.method_17542(TelraRiaCommon.MARKET_MENU, MarketScreen::new);
        // The receivers here cover only the two server-to-client packets. The client-to-server
        // ones are handled in TelraRiaFabric.
        ClientPlayNetworking.registerGlobalReceiver(TelraRiaHandler.MoneyManResponsePacket.TYPE,
                (packet, context) -> MarketClientPackets.handleMoneyManResponse(packet));
        // The receiver context is ignored. MarketClientPackets gets only the packet and looks up
        // the client instance itself.
        ClientPlayNetworking.registerGlobalReceiver(TelraRiaHandler.ShopSyncPacket.TYPE,
                (packet, context) -> MarketClientPackets.handleShopSync(packet));
    }
}
