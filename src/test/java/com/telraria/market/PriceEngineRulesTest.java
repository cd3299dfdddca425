/*
 * Sets stocks up by hand and runs single market ticks to pin the price engine's rules. The price
 * stays between 1 and eight times base. Momentum comes from the price change over base, weighted
 * 0.65 for rises and 0.35 for falls, and is clamped to [-1, 1]. Event modifiers are spread over
 * the event's duration, and negative ones skip stocks under immunity. A negatively hit stock gains
 * immunity when the event ends.
 */
package com.telraria.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telraria.Play;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PriceEngineRulesTest {
    /** Noise is at most 0.52 x 0.8% of base a tick; a flooded accumulator makes pressure ~ +/-1. */
    private static final float NOISE = 0.0045f;
    private static final float FLOOD = 1e7f;

    /**
     * Sets a stock to a multiple of its catalogue base price, clears momentum and immunity so only
     * this tick acts, and floods demand or supply to push the price hard one way.
     */
    private static MarketSavedData.StockState stock(MarketSavedData data, String id, float priceInBases, boolean demand) {
        MarketSavedData.StockState s = data.getStock(id);
        s.currentPrice = Commodity.getStock(id).basePrice * priceInBases;
        s.momentum = 0;
        s.negativeImmunityTicks = 0;
        if (demand) data.addDemand(id, FLOOD); else data.addSupply(id, FLOOD);
        return s;
    }

    /**
     * Replaces every active event with a single test event whose remaining ticks can differ from
     * its duration.
     */
    private static MarketSavedData.MarketEvent event(MarketSavedData data, Map<String, Float> mods, int duration, int remaining) {
        MarketSavedData.MarketEvent e = new MarketSavedData.MarketEvent("test", "test", mods, duration);
        e.ticksRemaining = remaining;
        data.getActiveEvents().clear();
        data.getActiveEvents().add(e);
        return e;
    }

    private static void tick(MarketSavedData data) {
        // One engine step per call, so each assertion sees the effect of a single tick.
        PriceEngine.executeMarketTick(data, List.of(), true);
    }

    @Test
    void pricesStayBetweenOneAndEightTimesBase() {
        MarketSavedData data = new Play().market();
        data.getActiveEvents().clear();
        MarketSavedData.StockState top = stock(data, "iron", 8f, true);
        MarketSavedData.StockState bottom = stock(data, "gold", 1f / 25f, false);
        tick(data);
        // Iron starts at 8 x 15 with flooded demand and stays at 120.
        assertEquals(8 * 15f, top.currentPrice);
        // Gold at 1 with flooded supply stays at 1: the floor is 1, not the base price.
        assertEquals(1f, bottom.currentPrice);
    }

    @Test
    void momentumIsBuiltFromPriceDirectionAndClampedToOne() {
        MarketSavedData data = new Play().market();
        MarketSavedData.StockState up = stock(data, "copper", 1f, true);
        MarketSavedData.StockState down = stock(data, "wheat", 1f, false);
        MarketSavedData.StockState high = stock(data, "iron", 1f, true);
        MarketSavedData.StockState low = stock(data, "gold", 4f, false);
        high.momentum = 1f;
        low.momentum = -1f;
        event(data, Map.of("iron", 500f, "gold", -500f), 5, 5);   // +/- one base price this tick
        float upFrom = up.currentPrice, downFrom = down.currentPrice;
        tick(data);
        // Copper's base is 10, so a rise of 1.5 would give 1.5 / 10 x 0.65 = 0.0975.
        assertEquals((up.currentPrice - upFrom) / 10f * 0.65f, up.momentum, 1e-5);    // rises weigh 0.65
        assertEquals((down.currentPrice - downFrom) / 8f * 0.35f, down.momentum, 1e-5); // falls weigh 0.35
        // Starting at 1 or -1 and pushed further the same way, momentum stays exactly at 1 or -1.
        assertEquals(1f, high.momentum);
        assertEquals(-1f, low.momentum);
    }

    @Test
    void eventsSpreadOverTheirDurationAndNegativeOnesSkipImmuneStocks() {
        MarketSavedData data = new Play().market();
        MarketSavedData.StockState plain = stock(data, "iron", 1f, true);
        MarketSavedData.StockState hit = stock(data, "copper", 1f, true);
        MarketSavedData.StockState immune = stock(data, "gold", 1f, true);
        MarketSavedData.StockState immuneUp = stock(data, "melon", 1f, true);
        immune.negativeImmunityTicks = 3;
        immuneUp.negativeImmunityTicks = 3;
        MarketSavedData.MarketEvent e = event(data,
                Map.of("iron", 50f, "copper", -50f, "gold", -50f, "melon", 50f), 5, 2);
        tick(data);
        // Base x (0.15 pressure + 0.0015 growth), plus modifier / 100 / total duration.
        assertEquals(15f * (0.1515f + 0.1f), plain.currentPrice - 15f, 15f * NOISE);
        // Copper's -50 takes 0.1 of base off.
        assertEquals(10f * (0.1515f - 0.1f), hit.currentPrice - 10f, 10f * NOISE);
        // Gold's negative modifier is skipped while it is immune, so only pressure acts.
        assertEquals(25f * 0.1515f, immune.currentPrice - 25f, 25f * NOISE);
        // A positive modifier still applies to an immune stock.
        assertEquals(10f * (0.1515f + 0.1f), immuneUp.currentPrice - 10f, 10f * NOISE);
        // Immunity counts down one per tick, from 3 to 2.
        assertEquals(2, immune.negativeImmunityTicks);

        // Keeps only the test event, dropping any event the first tick may have added.
        data.getActiveEvents().removeIf(x -> x != e);
        tick(data);                                                 // the event ends
        // When the event ends, the negatively hit copper gets 15 ticks of immunity, while iron,
        // which the event raised, gets none.
        assertEquals(15, hit.negativeImmunityTicks);
        assertEquals(0, plain.negativeImmunityTicks);
    }
}
