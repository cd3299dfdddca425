/*
 * Checks what outlives a world restart, a death and a logout. A restart is modelled by stopping
 * one Play and starting a new one on the same world, after which market price, tick interval, the
 * active event and share holdings must load back. Holdings must survive a respawn. Leaving clears
 * the terminal position kept per UUID and restarts the count of placements between supply signals.
 */
package com.telraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.market.MarketSavedData;
import com.telraria.market.PlayerPortfolio;
import com.telraria.market.TelraRiaHandler;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 17 (persistence) and 18 (logout). */
class WorldJobsTest {
    @Test
    void marketAndPortfolioAreAsSavedAfterARestart() {
        Play first = new Play().trader("wld1", 200, 0)
                .run("wld1 /market buy iron 5", "wld1 /market setprice iron 40", "wld1 /market interval 100", "wld1 /market event");
        // Kept from before the stop so its fields can be compared with the loaded copy.
        MarketSavedData.MarketEvent event = first.market().getActiveEvents().get(0);
        first.run("stop");

        // Only rejoining happens here, so price 40, interval 100, the event and the 5 iron shares
        // must all come from the saved world.
        Play second = new Play(first.world).run("join wld1");
        MarketSavedData market = second.market();
        assertTrue(market.isMarketActivated());
        assertEquals(40f, market.getStock("iron").currentPrice);
        assertEquals(100, market.getMarketTickInterval());
        assertEquals(1, market.getActiveEvents().size());
        MarketSavedData.MarketEvent loaded = market.getActiveEvents().get(0);
        assertEquals(event.description, loaded.description);
        assertEquals(event.ticksRemaining, loaded.ticksRemaining);
        assertEquals(event.stockModifiers, loaded.stockModifiers);
        assertEquals(5f, PlayerPortfolio.getHoldings(second.player("wld1"), "iron"));
    }

    @Test
    void respawnedPlayerKeepsItsHoldings() {
        Play play = new Play().trader("wld2", 200, 0).run("wld2 /market buy iron 5", "wld2 die", "wld2 /market portfolio");
        assertEquals(5f, PlayerPortfolio.getHoldings(play.player("wld2"), "iron"));
        // The portfolio command after death still lists 5.0 iron shares.
        assertTrue(play.last("wld2").startsWith("  Iron: 5.0 shares = "), play.last("wld2"));
    }

    @Test
    void leavingDropsPerPlayerState() {
        Play play = new Play().trader("wld3", 10, 0).run("wld3 use 0 64 0");
        UUID uid = play.player("wld3").method_5667();
        // Using a terminal stores its position under the player's UUID.
        assertNotNull(TelraRiaHandler.getTerminalPos(uid));
        play.run("leave wld3");
        assertNull(TelraRiaHandler.getTerminalPos(uid));
    }

    @Test
    void leavingRestartsThePlacementCount() {
        // Every 5th block a player places is a supply signal; leaving starts the count again.
        Play play = new Play().run("join wld4", "wld4 give stone 9");
        for (int x = 0; x < 4; x++) play.run("wld4 place stone " + x + " 64 5");
        play.run("leave wld4", "join wld4", "wld4 give stone 5", "wld4 place stone 4 64 5");
        // Four placements before leaving and one after would make five, so an exact 0 shows the
        // count restarted.
        assertEquals(0f, play.market().getStock("stone").supplyAccumulator);
        for (int x = 5; x < 9; x++) play.run("wld4 place stone " + x + " 64 5");
        // Placements 5 to 8 are the 2nd to 5th since rejoining, so exactly one signal lands: 0.3 x
        // 0.3 = 0.09.
        assertEquals(0.3f * 0.3f, play.market().getStock("stone").supplyAccumulator, 1e-4f);
    }
}
