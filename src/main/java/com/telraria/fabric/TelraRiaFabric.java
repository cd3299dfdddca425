/*
 * Fabric entry point. It registers the terminal block, item and menu type, adds the item to item
 * group field_40197, and declares every custom packet with its server receiver. It also routes
 * game events to the market classes. Terminal clicks go to TelraRiaHandler, and joins and
 * disconnects go to several managers. Each server tick drives prices, savings and villager trades.
 * Block breaks, mob deaths, chat and command registration are forwarded as well.
 */
package com.telraria.fabric;

import com.telraria.TelraRiaCommon;
import com.telraria.market.ChatTagManager;
import com.telraria.market.DividendManager;
import com.telraria.market.MarketCommands;
import com.telraria.market.TelraRiaHandler;
import com.telraria.market.PriceEngine;
import com.telraria.market.SavingsManager;
import com.telraria.market.SupplyTracker;
import com.telraria.market.VillagerTradeTracker;

import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_3222;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public class TelraRiaFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // Forces TelraRiaCommon's static block, item and menu type to exist before they are
        // registered below.
        TelraRiaCommon.init();

        // The block is registered first, then the item that refers to it, then the menu type under
        // its own MENU_ID.
        class_2378.method_10230(class_7923.field_41175, TelraRiaCommon.TERMINAL_ID, TelraRiaCommon.MARKET_TERMINAL);
        class_2378.method_10230(class_7923.field_41178, TelraRiaCommon.TERMINAL_ID, TelraRiaCommon.MARKET_TERMINAL_ITEM);
        class_2378.method_10230(class_7923.field_41187, TelraRiaCommon.MENU_ID, TelraRiaCommon.MARKET_MENU);

        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197)
                .register(entries -> entries.method_45421(TelraRiaCommon.MARKET_TERMINAL_ITEM));

        // Payload types and receivers are set up during initialization, before any connection can
        // send them.
        registerPackets();

        // Runs for every block use. Clicks on any block other than the terminal return field_5811
        // at once.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            class_2338 pos = hit.method_17777();
            if (!level.method_8320(pos).method_27852(TelraRiaCommon.MARKET_TERMINAL)) {
                return class_1269.field_5811;
            }
            // When level.field_9236 is set, the method returns field_5812 and never calls the
            // handler. Only the branch below reaches TelraRiaHandler.
            if (level.field_9236) {
                return class_1269.field_5812;
            }
            // The handler is reached only for a class_3222 player. Its boolean result chooses
            // between field_5812 and field_5811.
            if (player instanceof class_3222 serverPlayer
                    && TelraRiaHandler.onRightClickBlock(serverPlayer, pos, hand)) {
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });

        // On join, DividendManager sees the player before TelraRiaHandler does.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            DividendManager.onPlayerLogin(player);
            TelraRiaHandler.onPlayerLoggedIn(player);
        });

        // Only the UUID is passed on, to three managers in this order.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uid = handler.method_32311().method_5667();
            TelraRiaHandler.onLogout(uid);
            SupplyTracker.onPlayerLogout(uid);
            VillagerTradeTracker.onPlayerLogout(uid);
        });

        // Runs after each server tick: prices first, then savings, then villager trades.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            PriceEngine.onServerTick(server);
            SavingsManager.onServerTick(server);
            VillagerTradeTracker.onServerTick(server);
        });

        // The block entity argument is not passed on.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) ->
                SupplyTracker.onBlockBreak(player, pos, state));

        // Method reference, so SupplyTracker.onMobKill must accept the event's two arguments.
        ServerLivingEntityEvents.AFTER_DEATH.register(SupplyTracker::onMobKill);

        // The result is inverted. When handleChat returns true the message is blocked, and when it
        // returns false the message goes through.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                !ChatTagManager.handleChat(sender, message.method_46291()));

        // MarketCommands registers onto each dispatcher the callback provides. Registry access and
        // environment are ignored.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                MarketCommands.register(dispatcher));
    }

    /**
     * The six client-to-server types are registered with playC2S and each gets a receiver. The two
     * server-to-client types only get playS2C registration here.
     */
    private static void registerPackets() {
        // A type must be registered with its codec before a receiver for it is registered or a
        // payload of it is sent.
        PayloadTypeRegistry.playC2S().register(TelraRiaHandler.MarketTradePacket.TYPE, TelraRiaHandler.MarketTradePacket.CODEC);
        PayloadTypeRegistry.playC2S().register(TelraRiaHandler.DividendCollectPacket.TYPE, TelraRiaHandler.DividendCollectPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(TelraRiaHandler.SavingsPacket.TYPE, TelraRiaHandler.SavingsPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(TelraRiaHandler.InvestPacket.TYPE, TelraRiaHandler.InvestPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(TelraRiaHandler.MoneyManPacket.TYPE, TelraRiaHandler.MoneyManPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(TelraRiaHandler.ShopPurchasePacket.TYPE, TelraRiaHandler.ShopPurchasePacket.CODEC);
        // Registered in common code so the server can send these and TelraRiaFabricClient can
        // receive them.
        PayloadTypeRegistry.playS2C().register(TelraRiaHandler.MoneyManResponsePacket.TYPE, TelraRiaHandler.MoneyManResponsePacket.CODEC);
        PayloadTypeRegistry.playS2C().register(TelraRiaHandler.ShopSyncPacket.TYPE, TelraRiaHandler.ShopSyncPacket.CODEC);

        // Each receiver passes the sending player from context.player() to the packet's own
        // handleServer.
        ServerPlayNetworking.registerGlobalReceiver(TelraRiaHandler.MarketTradePacket.TYPE,
                (packet, context) -> packet.handleServer(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(TelraRiaHandler.DividendCollectPacket.TYPE,
                (packet, context) -> packet.handleServer(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(TelraRiaHandler.SavingsPacket.TYPE,
                (packet, context) -> packet.handleServer(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(TelraRiaHandler.InvestPacket.TYPE,
                (packet, context) -> packet.handleServer(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(TelraRiaHandler.MoneyManPacket.TYPE,
                (packet, context) -> packet.handleServer(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(TelraRiaHandler.ShopPurchasePacket.TYPE,
                (packet, context) -> packet.handleServer(context.player()));
    }
}
