/*
 * Exercises the trades a player makes (shares, sector funds, the DEM wallet, coins and dividends),
 * each through screen clicks and through /market commands. Each test reads the result from the
 * player's chat, parsing a varying amount with a regex, and checks holdings and emeralds through
 * PlayerPortfolio. Every click is followed by ticks before chat is read. The last two tests drive
 * dividends with market ticks, one collecting at the screen and one checking the login notice
 * after time away.
 */
package com.telraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.market.DividendManager;
import com.telraria.market.PlayerPortfolio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1661;
import net.minecraft.class_1802;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/**
 * Jobs 5-9, each through the terminal's screen and the matching commands. Screen clicks are at
 * panel coordinates: the overview's bottom buttons sit at y 310-332 (Dividends x 11-119, Digital
 * Specs 129-237), its sector rows at y 62 + 24i; BUY/SELL rows at y 214-236.
 */
class TradingJobsTest {

    @Test
    void sharesBoughtWithScreenBuyAndSoldWithCommand() {
        // Opens the terminal, enters the MTAL sector, then the Iron page, and presses BUY with its
        // default 10.
        Play play = new Play().trader("tt5", 300, 0)
                .run("tt5 use 0 64 0", "screen click 100 67", "tick 1", "screen click 100 47", "tick 1", // MTAL, Iron
                        "screen click 100 224", "tick 2"); // BUY 10
        class_3222 p = play.player("tt5");
        // The cost is read back from the message rather than computed, because the price depends
        // on market state.
        int cost = number(play.last("tt5"), "✔ Bought 10\\.0 iron for (\\d+)e");
        assertEquals(10f, PlayerPortfolio.getHoldings(p, "iron"));
        assertEquals(300 - cost, PlayerPortfolio.countEmeralds(p));

        play.run("tt5 /market sell iron 4");
        // Selling 4 of 10 leaves 6 shares, and the payout is in emeralds, so the balance ends at
        // 300 - cost + paid.
        int paid = number(play.last("tt5"), "✔ Sold 4\\.00 iron shares for (\\d+) emeralds.*");
        assertEquals(6f, PlayerPortfolio.getHoldings(p, "iron"));
        assertEquals(300 - cost + paid, PlayerPortfolio.countEmeralds(p));
    }

    @Test
    void sectorFundsTradedWithScreenButtonsAndCommands() {
        Play play = new Play().trader("tt6", 200, 0)
                .run("tt6 use 0 64 0", "screen click 100 115", "tick 1", // WOOD row; fund buttons at y 270-286
                        "screen click 50 278", "tick 2");
        class_3222 p = play.player("tt6");
        // The fund buttons trade lots of 10: the one at x 50 buys and the one at x 200 sells.
        assertTrue(play.last("tt6").startsWith("✔ Bought 10.0 fund_WOOD for "));
        assertEquals(10f, PlayerPortfolio.getFundHoldings(p, "WOOD"));
        play.run("screen click 200 278", "tick 2");
        assertTrue(play.last("tt6").startsWith("✔ Sold 10.0 fund_WOOD for "));
        assertEquals(0f, PlayerPortfolio.getFundHoldings(p, "WOOD"));

        // The command accepts wood in lower case for the WOOD fund; 10 - 10 + 3 - 1 leaves 2
        // shares.
        play.run("tt6 /market buyfund wood 3");
        assertTrue(play.last("tt6").startsWith("✔ Bought 3.0 WOOD fund shares for "));
        play.run("tt6 /market sellfund WOOD 1");
        assertTrue(play.last("tt6").startsWith("✔ Sold 1.0 WOOD fund shares for "));
        assertEquals(2f, PlayerPortfolio.getFundHoldings(p, "WOOD"));

        // MAX on a stock page, then Back: the fund buttons trade 10, not the MAX mark.
        play.run("screen click 100 47", "tick 1", "screen click 440 190", "screen click 30 10", "tick 1", // Oak, MAX, Back
                "screen click 50 278", "tick 2");
        // Passing the last line as the message shows the actual amount if MAX leaked into the fund
        // buttons.
        assertTrue(play.last("tt6").startsWith("✔ Bought 10.0 fund_WOOD for "), play.last("tt6"));

        // A cheap constituent of a dear sector moves at most 35% of its own price.
        play.run("tt6 give emerald_block 600", "tt6 /market setprice copper 1", "tt6 /market setprice netherite 10000",
                "tt6 /market buyfund MTAL 2");
        // Copper at 1 in a sector with netherite at 10000 moves only to 1.35 (1 x 1.35) when the
        // fund is bought.
        assertEquals(1.35f, play.market().getStock("copper").currentPrice, 1e-4f);
        // Gives enough fund shares for the sell of 4 below to go through.
        PlayerPortfolio.setHoldings(p, "fund_MTAL", 4);
        play.run("tt6 /market setprice copper 2", "tt6 /market sellfund MTAL 4");
        // Selling moves copper from 2 down to 1.3, that is 2 x (1 - 0.35).
        assertEquals(1.3f, play.market().getStock("copper").currentPrice, 1e-4f);
    }

    @Test
    void demWalletFilledAndEmptiedOnScreenAndByCommand() {
        Play play = new Play().trader("tt7", 100, 0)
                .run("tt7 use 0 64 0", "screen click 180 320", "tick 1", "screen click 100 66", "tick 1", // Digital Specs, DEM
                        "screen click 190 180", "screen click 100 214", "tick 2"); // amount 10, DEPOSIT
        class_3222 p = play.player("tt7");
        // The deposit converts 1 emerald to 1 DEM: 10 DEM for 10e.
        assertEquals("✔ Bought 10.0 dem_convert for 10e", play.last("tt7"));
        assertEquals(10f, PlayerPortfolio.getDemBalance(p));
        play.run("screen click 134 180", "screen click 400 214", "tick 2"); // amount 1, WITHDRAW
        assertEquals("✔ Sold 1.0 dem_convert for 1e", play.last("tt7"));
        // 100 - 10 + 1 = 91 emeralds.
        assertEquals(91, PlayerPortfolio.countEmeralds(p));

        play.run("tt7 /market buy dem 5");
        // The wallet holds 10 - 1 + 5 = 14 DEM.
        assertEquals("✔ Converted 5 emeralds → DEM. Wallet: 14.00 DEM", play.last("tt7"));
        play.run("tt7 /market sell dem 4");
        assertEquals("✔ Withdrew 4 DEM → emeralds. Wallet: 10.00 DEM", play.last("tt7"));
        // The emerald count is 91 - 5 + 4 = 90.
        assertEquals(90, PlayerPortfolio.countEmeralds(p));
        // The reserve matches the wallet: 10 + 5 deposited, minus 1 + 4 withdrawn, gives 10.
        assertEquals(10.0, play.market().getDemReserve());
    }

    @Test
    void coinsTradedOnScreenAndByCommandAndListed() {
        // 20 emeralds go into DEM first, since the coin buy is paid from the DEM wallet, which
        // falls below 20 afterwards.
        Play play = new Play().trader("tt8", 100, 0)
                .run("tt8 /market buy dem 20", "tt8 use 0 64 0", "screen click 180 320", "tick 1",
                        "screen click 100 90", "tick 1", "screen click 100 224", "tick 2"); // CDI row, BUY 100
        class_3222 p = play.player("tt8");
        assertTrue(play.last("tt8").startsWith("✔ Bought 100.0 coin_cdi for "));
        assertEquals(100f, PlayerPortfolio.getHoldings(p, "coin_cdi"));
        assertTrue(PlayerPortfolio.getDemBalance(p) < 20f);
        play.run("screen click 190 190", "screen click 400 224", "tick 2"); // quantity 10, SELL
        assertTrue(play.last("tt8").startsWith("✔ Sold 10.0 coin_cdi for "));
        // 100 - 10 = 90 coins.
        assertEquals(90f, PlayerPortfolio.getHoldings(p, "coin_cdi"));

        play.run("tt8 /market buy cdi 50", "tt8 /market sell CDI 40", "tt8 /market coins");
        assertTrue(play.said("tt8").stream().anyMatch(s -> s.startsWith("✔ Bought 50 CDI @ 0.0500 DEM/coin")));
        assertTrue(play.said("tt8").stream().anyMatch(s -> s.startsWith("✔ Sold 40 CDI @ 0.0500 DEM/coin")));
        // 90 + 50 - 40 = 100 coins.
        assertEquals(100f, PlayerPortfolio.getHoldings(p, "coin_cdi"));
        // The listing is matched only by its prefix and suffix, so the figures between them may
        // vary.
        assertTrue(play.said("tt8").stream().anyMatch(s -> s.startsWith("CDI (Craft Digital) ") && s.endsWith(" supply 100/12,000,000")));
    }

    @Test
    void dividendsAccrueOnMarketTicksAndAreCollectedWithTheScreenButton() {
        // The first payout comes with the 4th market tick (the counter reads 3 only while the 4th
        // runs), though the game tells players dividends accrue every 3 market ticks.
        Play play = new Play().trader("tt9", 10, 0).run("tt9 /market give tt9 bamboo 500", "tt9 /market tick 4");
        class_3222 p = play.player("tt9");
        assertTrue(DividendManager.hasPendingDividends(p));
        play.run("tt9 use 0 64 0", "screen click 60 320", "tick 2"); // Dividends button
        // The collected amount is parsed from the last chat line and then compared with the bamboo
        // actually in the inventory.
        int got = number(play.last("tt9"), "\\s*(\\d+)x Bamboo");
        assertTrue(play.said("tt9").contains("✔ Dividends Collected:"));
        assertEquals(got, count(p.method_31548(), "bamboo"));
        assertTrue(got > 0);
        assertFalse(DividendManager.hasPendingDividends(p));
    }

    @Test
    void dividendsMissedWhileAwayArePaidAtLogin() {
        // The first 3 market ticks pass before tt9c holds anything; the 7 ticks while tt9c is away
        // are reported at login as 2 periods.
        Play play = new Play().trader("tt9b", 10, 0).run("tt9b /market tick 3", "join tt9c",
                "tt9b /market give tt9c bamboo 500", "leave tt9c", "tt9b /market tick 7", "join tt9c");
        assertEquals("[Market] Dividends accrued while you were away (2 periods). Visit a terminal to collect!", play.last("tt9c"));
        assertTrue(DividendManager.hasPendingDividends(play.player("tt9c")));
    }

    /**
     * The whole line must match (matches, not find), and group 1 is returned as an int; a failure
     * prints the line.
     */
    private static int number(String line, String regex) {
        Matcher m = Pattern.compile(regex).matcher(line);
        assertTrue(m.matches(), line);
        return Integer.parseInt(m.group(1));
    }

    /**
     * Sums the stack counts of the named item over every inventory slot.
     */
    private static int count(class_1661 inv, String item) {
        int n = 0;
        for (int i = 0; i < inv.method_5439(); i++) {
            if (inv.method_5438(i).method_31574(class_1802.itemById(item))) n += inv.method_5438(i).method_7947();
        }
        return n;
    }
}
