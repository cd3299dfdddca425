/*
 * Client handlers for the two server-to-client packets. Each one reads field_1755 from the
 * class_310 instance and passes the packet's data on only when that value is a MarketScreen.
 * Otherwise the packet is silently dropped.
 */
package com.telraria.client;

import com.telraria.market.MarketScreen;
import com.telraria.market.TelraRiaHandler;

import net.minecraft.class_310;

public final class MarketClientPackets {
    private MarketClientPackets() {
    }

    public static void handleMoneyManResponse(TelraRiaHandler.MoneyManResponsePacket packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof MarketScreen screen) {
            screen.receiveMoneyManResponse(packet.responseText());
        }
    }

    public static void handleShopSync(TelraRiaHandler.ShopSyncPacket packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof MarketScreen screen) {
            screen.receiveShopSync(packet.ownedTags(), packet.activeTag());
        }
    }
}
