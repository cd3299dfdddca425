/*
 * Registers the market terminal block and its matching block item, attaches those registers and
 * the handler's menu register to the mod event bus, declares the network payloads, and places the
 * terminal item in a creative tab. The static deferred holders are created when the class loads.
 * They only resolve once the constructor has attached their registers to the bus and registration
 * has run. Payload and creative tab setup happen later, through listeners the constructor adds to
 * the same bus.
 */
package com.telraria;

import com.telraria.block.TelraRiaBlock;
import com.telraria.market.TelraRiaHandler;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The id in this annotation must match MODID, since both registers and the client subscriber use
 * MODID as their namespace.
 */
@Mod("market_terminal")
public class TelraRiaMod {

    public static final String MODID = "market_terminal";

    // Block + Item registration
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /**
     * This holder has no value until the block register has been attached to the bus and
     * registration has run, so get() is only usable after that point.
     */
    public static final DeferredBlock<TelraRiaBlock> MARKET_TERMINAL =
            BLOCKS.registerBlock("market_terminal", TelraRiaBlock::new);

    /**
     * The item takes the same registry name as the block and places it when used, so the terminal
     * can be held, placed and listed in creative tabs.
     */
    public static final DeferredItem<BlockItem> MARKET_TERMINAL_ITEM =
            ITEMS.registerSimpleBlockItem(MARKET_TERMINAL);

    /**
     * The mod loader passes in the mod event bus. All registration here must be attached before
     * that bus fires its registry events.
     */
    public TelraRiaMod(IEventBus modEventBus) {
        // Register deferred registers
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        // The menu register is owned by the handler but attached here; without it MARKET_MENU
        // never resolves and the client screen binding fails.
        TelraRiaHandler.MENUS.register(modEventBus);

        // Register networking
        modEventBus.addListener(this::registerPayloads);

        // Register creative tab contents
        modEventBus.addListener(this::buildCreativeTabs);
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this namespace on one registrar.
        PayloadRegistrar registrar = event.registrar("market_terminal");
        // Each playBidirectional call passes the same static handle method as both handlers, so
        // one method processes the packet on whichever side receives it; this pattern repeats for
        // all eight packet types.
        registrar.playBidirectional(
                TelraRiaHandler.MarketTradePacket.TYPE,
                TelraRiaHandler.MarketTradePacket.CODEC,
                (packet, ctx) -> TelraRiaHandler.MarketTradePacket.handle(packet, ctx),
                (packet, ctx) -> TelraRiaHandler.MarketTradePacket.handle(packet, ctx)
        );
        registrar.playBidirectional(
                TelraRiaHandler.DividendCollectPacket.TYPE,
                TelraRiaHandler.DividendCollectPacket.CODEC,
                (packet, ctx) -> TelraRiaHandler.DividendCollectPacket.handle(packet, ctx),
                (packet, ctx) -> TelraRiaHandler.DividendCollectPacket.handle(packet, ctx)
        );
        registrar.playBidirectional(
                TelraRiaHandler.SavingsPacket.TYPE,
                TelraRiaHandler.SavingsPacket.CODEC,
                (packet, ctx) -> TelraRiaHandler.SavingsPacket.handle(packet, ctx),
                (packet, ctx) -> TelraRiaHandler.SavingsPacket.handle(packet, ctx)
        );
        registrar.playBidirectional(
                TelraRiaHandler.InvestPacket.TYPE,
                TelraRiaHandler.InvestPacket.CODEC,
                (packet, ctx) -> TelraRiaHandler.InvestPacket.handle(packet, ctx),
                (packet, ctx) -> TelraRiaHandler.InvestPacket.handle(packet, ctx)
        );
        registrar.playBidirectional(
                TelraRiaHandler.MoneyManPacket.TYPE,
                TelraRiaHandler.MoneyManPacket.CODEC,
                (packet, ctx) -> TelraRiaHandler.MoneyManPacket.handle(packet, ctx),
                (packet, ctx) -> TelraRiaHandler.MoneyManPacket.handle(packet, ctx)
        );
        registrar.playBidirectional(
                TelraRiaHandler.MoneyManResponsePacket.TYPE,
                TelraRiaHandler.MoneyManResponsePacket.CODEC,
                (packet, ctx) -> TelraRiaHandler.MoneyManResponsePacket.handle(packet, ctx),
                (packet, ctx) -> TelraRiaHandler.MoneyManResponsePacket.handle(packet, ctx)
        );
        registrar.playBidirectional(
                TelraRiaHandler.ShopPurchasePacket.TYPE,
                TelraRiaHandler.ShopPurchasePacket.CODEC,
                (packet, ctx) -> TelraRiaHandler.ShopPurchasePacket.handle(packet, ctx),
                (packet, ctx) -> TelraRiaHandler.ShopPurchasePacket.handle(packet, ctx)
        );
        registrar.playBidirectional(
                TelraRiaHandler.ShopSyncPacket.TYPE,
                TelraRiaHandler.ShopSyncPacket.CODEC,
                (packet, ctx) -> TelraRiaHandler.ShopSyncPacket.handle(packet, ctx),
                (packet, ctx) -> TelraRiaHandler.ShopSyncPacket.handle(packet, ctx)
        );
    }

    private void buildCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, so this check limits the terminal item to the functional
        // blocks tab and leaves every other tab untouched.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(MARKET_TERMINAL_ITEM.get());
        }
    }
}
