/*
 * Checks the /market operator commands and the price engine running on server ticks. reply()
 * captures only the messages a player received while the given lines ran, so each assertion sees
 * just that command's output. Tests cover each subcommand's effect on MarketSavedData, refusal for
 * non-operators and for out-of-range arguments, the per-player /marketbroadcast switch, and that a
 * market tick fires exactly at the set interval and moves the old price into history.
 */
package com.telraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.market.MarketSavedData;
import com.telraria.market.PlayerPortfolio;
import com.telraria.market.PriceEngine;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Jobs 14 (operator commands) and 15 (the price engine on server ticks). */
class MarketJobsTest {
    /** What the player was told by these lines. */
    static List<String> reply(Play play, String name, String... lines) {
        // Slicing from the earlier size works because said() returns the player's whole message
        // history in order.
        int before = play.said(name).size();
        play.run(lines);
        List<String> said = play.said(name);
        return said.subList(before, said.size());
    }

    @Test
    void operatorRunsEveryMarketSubcommand() {
        // mkt1b exists as the recipient of /market give at the end.
        Play play = new Play().trader("mkt1", 100, 0).run("join mkt1b");
        MarketSavedData market = play.market();
        assertEquals("═══ Market Terminal ═══", reply(play, "mkt1", "mkt1 /market prices").get(0));
        assertEquals("═══ Iron (iron) ═══", reply(play, "mkt1", "mkt1 /market stock iron").get(0));
        assertEquals("Cash: 100 emeralds", reply(play, "mkt1", "mkt1 /market portfolio").get(1));
        assertTrue(reply(play, "mkt1", "mkt1 /market event").get(0).startsWith("[Market Event] "));
        assertEquals(1, market.getActiveEvents().size());
        assertEquals(List.of("✔ Executed 2 market tick(s). Total: 2"), reply(play, "mkt1", "mkt1 /market tick 2"));
        assertTrue(reply(play, "mkt1", "mkt1 /market simulate 3").get(0).startsWith("═══ Market Simulation: 3 ticks ═══"));
        // 2 ticks plus 3 simulated make 5, so simulate advances the real tick count too.
        assertEquals(5, market.getMarketTickCount());

        play.run("mkt1 /market setprice iron 40", "mkt1 /market supply iron 5", "mkt1 /market demand iron 7");
        assertEquals(40f, market.getStock("iron").currentPrice);
        assertEquals(5f, market.getStock("iron").supplyAccumulator);
        assertEquals(7f, market.getStock("iron").demandAccumulator);
        play.run("mkt1 /market interval 40");
        assertEquals(40, market.getMarketTickInterval());

        assertEquals(List.of("✔ Market data reset to defaults. All prices restored to base."),
                reply(play, "mkt1", "mkt1 /market reset"));
        // Reset restores iron's base price of 15 and clears accumulators and events.
        assertEquals(15f, market.getStock("iron").currentPrice);
        assertEquals(0f, market.getStock("iron").demandAccumulator);
        assertTrue(market.getActiveEvents().isEmpty());

        play.run("mkt1 /market give mkt1b gold 2.5");
        assertEquals(2.5f, PlayerPortfolio.getHoldings(play.player("mkt1b"), "gold"));
    }

    @Test
    void nonOperatorIsRefused() {
        // mkt2b is not an operator, so the command is rejected before it runs and the price stays
        // at 15.
        Play play = new Play().trader("mkt2", 100, 0).run("join mkt2b", "mkt2b /market setprice iron 40");
        assertEquals("Unknown or incomplete command, see below for error", play.said("mkt2b").get(0));
        assertEquals(15f, play.market().getStock("iron").currentPrice);
    }

    @Test
    void badArgumentsAreRefusedWithTheGamesMessage() {
        Play play = new Play().trader("mkt3", 100, 0);
        // The bounds are at least 1.0 for a price and at least 20 for an interval; after the
        // rejected change the default 24000 remains.
        assertEquals("Float must not be less than 1.0, found 0.0", reply(play, "mkt3", "mkt3 /market setprice iron 0").get(0));
        assertEquals("Integer must not be less than 20, found 5", reply(play, "mkt3", "mkt3 /market interval 5").get(0));
        assertEquals(List.of("Stock not found: nosuch"), reply(play, "mkt3", "mkt3 /market stock nosuch"));
        assertEquals(24000, play.market().getMarketTickInterval());
    }

    @Test
    void marketBroadcastIsEachPlayersOwnSwitch() {
        Play play = new Play().trader("mkt4", 100, 0).run("join mkt4b");
        assertEquals(List.of("✔ Market broadcasts enabled."), reply(play, "mkt4b", "mkt4b /marketbroadcast on"));
        assertTrue(PriceEngine.isMarketBroadcastEnabled(play.player("mkt4b")));
        assertFalse(PriceEngine.isMarketBroadcastEnabled(play.player("mkt4")));
        assertEquals(List.of("✔ Market broadcasts disabled."), reply(play, "mkt4b", "mkt4b /marketbroadcast off"));
        assertFalse(PriceEngine.isMarketBroadcastEnabled(play.player("mkt4b")));
    }

    @Test
    void marketTicksAtTheIntervalAndMovesPrices() {
        // At interval 20, 19 ticks leave the count at 0 and the 20th triggers the first market
        // tick.
        Play play = new Play().trader("mkt5", 100, 0).run("mkt5 /market interval 20", "tick 19");
        MarketSavedData market = play.market();
        assertEquals(0, market.getMarketTickCount());
        Map<String, Float> before = market.getAllStocks().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().currentPrice));

        play.run("tick 1");
        assertEquals(1, market.getMarketTickCount());
        // priceHistory[0] holds the price from just before the latest tick.
        assertEquals(before.get("iron"), market.getStock("iron").priceHistory[0], "the old price went into the history");
        assertNotEquals(before, market.getAllStocks().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().currentPrice)));
    }

    @Test
    void broadcastsReachOnlyPlayersWhoSwitchedThemOn() {
        Play play = new Play().trader("mkt6", 100, 0)
                .run("join mkt6b", "mkt6 /marketbroadcast on", "mkt6 /market interval 20", "mkt6 /market event");
        String event = play.market().getActiveEvents().get(0).description;
        // An event lasts at most 5 market ticks.
        List<String> on = reply(play, "mkt6", "tick 120");
        // 120 ticks at interval 20 make 6 market ticks, enough for the event to end; mkt6b never
        // switched broadcasts on, so it gets no such line.
        assertTrue(on.contains("[Market] Event ended: " + event), on.toString());
        assertTrue(on.stream().allMatch(line -> line.startsWith("[Market] ")), on.toString());
        assertTrue(play.said("mkt6b").stream().noneMatch(line -> line.contains("Event ended")), play.said("mkt6b").toString());
    }
}
