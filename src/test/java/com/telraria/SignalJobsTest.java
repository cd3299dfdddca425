/*
 * Drives a scripted game through Play commands (mining, killing, fishing, crafting, villager
 * trading and advancements) and checks how much each action adds to a stock's supply or demand
 * accumulator. Each expected value is written as a base signal times a per-stock weight. The two
 * helpers read those accumulators back from the market after each step, and the float checks use a
 * 1e-4 tolerance.
 */
package com.telraria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Job 16: what players do becomes supply and demand. Amounts are the base signal times the stock's
 * weight (Commodity), read back from the market's accumulators.
 */
class SignalJobsTest {
    /**
     * Reads the stock's supply accumulator as it stands after the steps run so far; the tests
     * compare it to a product of floats, hence the tolerance.
     */
    static float supply(Play play, String stock) {
        return play.market().getStock(stock).supplyAccumulator;
    }

    static float demand(Play play, String stock) {
        return play.market().getStock(stock).demandAccumulator;
    }

    @Test
    void miningKillingAndFishingRaiseDemand() {
        Play play = new Play().run("join sig1", "sig1 give iron_ore", "sig1 place iron_ore 5 64 5", "sig1 break 5 64 5");
        // Placing the ore first puts a block at 5 64 5 to break, and breaking it adds 2 to iron
        // demand.
        assertEquals(2f, demand(play, "iron"), 1e-4f);

        play.run("sig1 kill blaze");
        assertEquals(3f * 2.5f, demand(play, "blaze"), 1e-4f);
        // One kill feeds two stocks: blaze gets 3 x 2.5 = 7.5 and melee gets 0.5 x 1.0 = 0.5.
        assertEquals(0.5f * 1.0f, demand(play, "melee"), 1e-4f);

        play.run("sig1 fish");
        assertEquals(2f * 0.5f, demand(play, "fishing"), 1e-4f);
    }

    @Test
    void craftingRaisesSupplyOfWhatWasMade() {
        Play play = new Play().run("join sig2", "sig2 craft diamond_sword");
        assertEquals(3f * 1.0f, supply(play, "melee"), 1e-4f);

        play.run("sig2 craft dark_oak_planks 4");
        // Crafting 4 planks adds 1 x 0.5 = 0.5, the same as a single signal, so the crafted count
        // does not multiply the amount.
        assertEquals(1f * 0.5f, supply(play, "dark_oak"), 1e-4f);
        // Dark oak planks feed dark_oak only; oak stays exactly 0.
        assertEquals(0f, supply(play, "oak"));

        play.run("sig2 craft leather_helmet");
        assertEquals(2f * 0.6f, supply(play, "husbandry"), 1e-4f);
        // A leather helmet feeds husbandry (2 x 0.6 = 1.2) but not defense; an iron helmet does
        // feed defense (2 x 1.2 = 2.4).
        assertEquals(0f, supply(play, "defense"));

        play.run("sig2 craft iron_helmet");
        assertEquals(2f * 1.2f, supply(play, "defense"), 1e-4f);
    }

    @Test
    void villagerTradeRaisesDemandForWhatWasBought() {
        Play play = new Play().run("join sig3", "sig3 give emerald 5", "sig3 villager emerald 1 bread 6", "tick 10", "sig3 trade");
        assertEquals(0f, demand(play, "wheat"), "counted on the next check, every 10 ticks");

        play.run("tick 10");
        assertEquals(1.5f * 0.5f, demand(play, "wheat"), 1e-4f);
        // The same trade puts 1.5 x 0.5 = 0.75 into emerald supply, so what was paid becomes
        // supply and what was bought becomes demand.
        assertEquals(1.5f * 0.5f, supply(play, "emerald"), 1e-4f);
    }

    @Test
    void advancementRaisesDemand() {
        Play play = new Play().run("join sig4", "sig4 advancement minecraft:end/elytra");
        // 25 x 5.5 = 137.5 from a single advancement.
        assertEquals(25f * 5.5f, demand(play, "elytra"), 1e-4f);
    }
}
