package com.telraria.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telraria.Play;

import org.junit.jupiter.api.Test;

class SupplyRulesTest {
    private static float demand(Play play, String stock) {
        return play.market().getStock(stock).demandAccumulator;
    }

    /** Places and breaks one block of ORE, returning the demand it added to STOCK. */
    private static float mine(Play play, String name, String ore, String stock) {
        float before = demand(play, stock);
        play.run(name + " place " + ore + " 5 64 5", name + " break 5 64 5");
        return demand(play, stock) - before;
    }

    @Test
    void signalsArePerPlayerPerStockCappedAt150AndResetByAMarketTick() {
        Play play = new Play().trader("srA", 0, 0).run("join srB",
                "srA give iron_ore 8", "srA give gold_ore 1", "srB give iron_ore 1");
        // Iron ore weighs 1.0 and signals 2 per block.
        assertEquals(147f, SupplyTracker.capSignal(play.player("srA").method_5667(), "iron", 147f));
        assertEquals(2f, mine(play, "srA", "iron_ore", "iron"), 1e-4);
        assertEquals(1f, mine(play, "srA", "iron_ore", "iron"), 1e-4);   // partial grant up to 150
        assertEquals(0f, mine(play, "srA", "iron_ore", "iron"), 1e-4);   // the partial one was recorded
        assertEquals(3f, mine(play, "srA", "gold_ore", "gold"), 1e-4);   // other stock: own cap (2 x 1.5)
        assertEquals(2f, mine(play, "srB", "iron_ore", "iron"), 1e-4);   // other player: own cap

        play.run("srA /market tick");
        assertEquals(2f, mine(play, "srA", "iron_ore", "iron"), 1e-4);
    }
}
