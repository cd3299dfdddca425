/*
 * Checks that market state set through MarketSavedData survives a stop and a reload of the same
 * world. A trader places a chest, then the test sets stock price, price history, momentum,
 * immunity ticks, supply and demand for iron, plus a coin's price, circulation and roll day, the
 * reserve, one active event, the tick interval and one tick, and runs stop. A new Play on the
 * saved world loads the market again, and the values are compared with those set before stop.
 */
package com.telraria.market;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.Play;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SavedDataRulesTest {
    @Test
    void marketStateSurvivesStopAndRestart() {
        Play first = new Play().trader("sdA", 0, 0).run("sdA give chest", "sdA place chest 2 64 0");
        MarketSavedData data = first.market();
        MarketSavedData.StockState iron = data.getStock("iron");
        data.setPrice("iron", 42.5f);
        iron.pushHistory();
        iron.priceHistory[7] = 3.25f;
        iron.momentum = -0.4f;
        iron.negativeImmunityTicks = 9;
        data.addSupply("iron", 12.5f);
        data.addDemand("iron", 7.25f);
        data.setCoinPrice("cdi", 123.5f);
        data.getOrCreateCoin("cdi").circulating = 321.75;
        data.getOrCreateCoin("cdi").lastRollDay = 4;
        data.addDemReserve(77.5);
        MarketSavedData.MarketEvent event = new MarketSavedData.MarketEvent("boom", "Iron boom", Map.of("iron", 30f, "gold", -10f), 8);
        event.ticksRemaining = 5;
        data.getActiveEvents().add(event);
        data.setMarketTickInterval(600);
        data.incrementMarketTick();
        // The array is cloned only after pushHistory and the write at index 7, so the reload must
        // match the array as it stood just before stop.
        float[] history = iron.priceHistory.clone();
        // The owner map is copied before stop so the comparison does not read the first session's
        // live map; the chest placed by sdA gives the single owner.
        Map<String, String> owners = new HashMap<>(data.getAllChestOwners());
        assertEquals(1, owners.size());
        first.run("stop");

        MarketSavedData loaded = new Play(first.world).market();
        MarketSavedData.StockState back = loaded.getStock("iron");
        assertEquals(42.5f, back.currentPrice);
        assertArrayEquals(history, back.priceHistory);
        assertEquals(-0.4f, back.momentum);
        assertEquals(9, back.negativeImmunityTicks);
        assertEquals(12.5f, back.supplyAccumulator);
        assertEquals(7.25f, back.demandAccumulator);
        MarketSavedData.CoinState coin = loaded.getOrCreateCoin("cdi");
        assertEquals(123.5f, coin.currentPrice);
        assertEquals(321.75, coin.circulating);
        assertEquals(4, coin.lastRollDay);
        assertEquals(77.5, loaded.getDemReserve());
        assertEquals(1, loaded.getActiveEvents().size());
        MarketSavedData.MarketEvent e = loaded.getActiveEvents().get(0);
        assertEquals("boom", e.id);
        assertEquals("Iron boom", e.description);
        assertEquals(Map.of("iron", 30f, "gold", -10f), e.stockModifiers);
        assertEquals(5, e.ticksRemaining);
        assertEquals(8, e.totalDuration);
        assertEquals(owners, loaded.getAllChestOwners());
        // Nothing in this test sets the activated flag directly, yet it is expected to be true
        // after reload.
        assertTrue(loaded.isMarketActivated());
        assertEquals(600, loaded.getMarketTickInterval());
        // The single incrementMarketTick call before stop gives a count of 1.
        assertEquals(1, loaded.getMarketTickCount());
    }
}
