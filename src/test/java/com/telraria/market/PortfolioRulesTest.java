/*
 * Checks where the emeralds for a payment are taken from, and the per-stock holdings cap. A
 * payment draws on loose emeralds first, then breaks emerald blocks and returns change, then draws
 * on chests the payer owns near the terminal they last used. Another player's chests and chests
 * far from that terminal are left alone. A buy that would pass 1000 shares is trimmed to fit, and
 * a buy once at the cap is refused with nothing taken.
 */
package com.telraria.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.Play;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class PortfolioRulesTest {
    /**
     * Totals one item across every slot of the player's inventory.
     */
    private static int items(class_3222 p, class_1792 item) {
        int n = 0;
        for (int i = 0; i < p.method_31548().method_5439(); i++) {
            class_1799 s = p.method_31548().method_5438(i);
            if (s.method_31574(item)) n += s.method_7947();
        }
        return n;
    }

    /**
     * Overwrites slot 0 of the container at (x, 64, 0) with the given number of emeralds and
     * returns the container.
     */
    private static class_1263 chest(Play play, int x, int emeralds) {
        class_1263 chest = (class_1263) play.game.server.method_30002().method_8321(new class_2338(x, 64, 0));
        chest.method_5447(0, new class_1799(class_1802.field_8687, emeralds));
        return chest;
    }

    @Test
    void emeraldsComeFromSinglesThenBlocksWithChangeThenOwnChestsNearTheLastTerminal() {
        Play play = new Play().trader("prA", 5, 0).run("join prB",
                "prA give emerald_block 2", "prA give chest 2", "prB give chest 1",
                "prA give market_terminal:market_terminal", "prA place market_terminal:market_terminal 16 64 0",
                "prA place chest 3 64 0", "prB place chest 4 64 0", "prA place chest 15 64 0",
                "prA use 0 64 0");
        class_3222 p = play.player("prA");
        MarketSavedData data = play.market();
        class_1263 own = chest(play, 3, 20), others = chest(play, 4, 50), far = chest(play, 15, 50);
        // 5 singles plus 2 blocks (18) make 23 in the inventory, plus 20 in the own chest at x 3;
        // the other player's chest at x 4 and the chest at x 15 are not counted.
        assertEquals(23 + 20, PlayerPortfolio.countEmeralds(p));

        assertTrue(PlayerPortfolio.depositDem(p, 12, data).success);   // 5 singles, 1 block, 2 back
        assertEquals(2, items(p, class_1802.field_8687));
        assertEquals(1, items(p, class_1802.field_8733));
        // The inventory covered the payment, so the chest keeps its 20.
        assertEquals(20, own.method_5438(0).method_7947());

        assertTrue(PlayerPortfolio.depositDem(p, 20, data).success);   // 2 + 9 from the inventory, 9 from the chest
        // Counted emeralds minus the chest's equals 0, so the inventory is empty.
        assertEquals(0, PlayerPortfolio.countEmeralds(p) - own.method_5438(0).method_7947());
        // The chest gave 9 of its 20, leaving 11.
        assertEquals(11, own.method_5438(0).method_7947());

        // Only 11 are reachable, so the payment of 12 is refused.
        assertFalse(PlayerPortfolio.depositDem(p, 12, data).success);  // p2's chest and the far one don't count
        assertEquals(50, others.method_5438(0).method_7947());
        assertEquals(50, far.method_5438(0).method_7947());

        play.run("prA use 16 64 0");                                    // now the far chest is in range, the near one not
        // Only the far chest's 50 count now.
        assertEquals(50, PlayerPortfolio.countEmeralds(p));
        assertTrue(PlayerPortfolio.depositDem(p, 12, data).success);
        // 50 - 12 = 38, taken from the far chest alone.
        assertEquals(38, far.method_5438(0).method_7947());
        assertEquals(11, own.method_5438(0).method_7947());
        assertEquals(50, others.method_5438(0).method_7947());
    }

    @Test
    void buyIsTrimmedToTheThousandShareCapThenRefused() {
        // Holding 995 shares leaves room for only 5 of the 10.
        Play play = new Play().trader("prC", 300, 0).run("prC /market give prC iron 995");
        class_3222 p = play.player("prC");
        MarketSavedData data = play.market();
        float price = data.getStock("iron").currentPrice;
        int before = PlayerPortfolio.countEmeralds(p);

        PlayerPortfolio.TradeResult trimmed = PlayerPortfolio.buyShares(p, "iron", 10, data);
        assertTrue(trimmed.success);
        assertEquals(5f, trimmed.sharesTraded);
        assertEquals(1000f, PlayerPortfolio.getHoldings(p, "iron"));
        assertEquals(trimmed.emeraldsTraded, before - PlayerPortfolio.countEmeralds(p));
        // Paying less than 6 x price shows the charge was for the trimmed 5, not for 10.
        assertTrue(trimmed.emeraldsTraded < 6 * price, "paid for 5 shares only");

        int left = PlayerPortfolio.countEmeralds(p);
        PlayerPortfolio.TradeResult refused = PlayerPortfolio.buyShares(p, "iron", 1, data);
        assertFalse(refused.success);
        assertTrue(refused.message.contains("Maximum holdings"), refused.message);
        assertEquals(1000f, PlayerPortfolio.getHoldings(p, "iron"));
        // The refusal takes no emeralds.
        assertEquals(left, PlayerPortfolio.countEmeralds(p));
    }
}
