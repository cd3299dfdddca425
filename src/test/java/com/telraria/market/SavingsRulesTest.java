/*
 * Drives SavingsManager through whole game days to check the savings rules. Interest is floored to
 * whole emeralds, and a fresh deposit is locked for twenty days. A deposit over the 1000 cap is
 * trimmed, and the next one is refused. A high-yield deposit is refused until a random daily offer
 * appears, and taking the offer uses it up. Each test joins players, gives them emeralds and
 * checks the returned messages, balances and emerald counts.
 */
package com.telraria.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.Play;

import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class SavingsRulesTest {
    /**
     * One day is 24000 ticks, so each run of DAY moves the savings on by one day.
     */
    private static final String DAY = "tick 24000";

    @Test
    void interestIsFlooredAndTheTwentyDayLockRefusesWithdrawal() {
        Play play = new Play().run("join svA", "join svB", "svA give emerald_block 12", "svB give emerald 64");
        class_3222 v1 = play.player("svA"), v2 = play.player("svB");
        SavingsManager.depositRegular(v1, 100);
        SavingsManager.depositRegular(v2, 33);
        assertTrue(SavingsManager.withdrawRegular(v1, 10).contains("Account locked! 20 days remaining"));

        play.run(DAY);
        assertEquals(103, SavingsManager.getRegularBalance(v1));  // a whole 3% is kept whole
        assertEquals(33, SavingsManager.getRegularBalance(v2));   // 33.99 floored: never grows

        // Days 2 to 19 bring the total to 19 days, leaving 1 day of the 20-day lock; the DAY run
        // before the next withdrawal ends it.
        for (int d = 2; d <= 19; d++) play.run(DAY);
        assertTrue(SavingsManager.withdrawRegular(v1, 10).contains("Account locked! 1 day remaining"));
        int cash = PlayerPortfolio.countEmeralds(v1);
        play.run(DAY);
        assertTrue(SavingsManager.withdrawRegular(v1, 10).contains("Withdrew 10e"));
        assertEquals(cash + 10, PlayerPortfolio.countEmeralds(v1));
    }

    @Test
    void depositCapTrimsThenRefuses() {
        Play play = new Play().run("join svC", "svC give emerald_block 64", "svC give emerald_block 48");
        class_3222 v3 = play.player("svC");
        SavingsManager.depositRegular(v3, 990);
        assertTrue(SavingsManager.depositRegular(v3, 50).contains("Deposited 10e"));
        assertEquals(1000, SavingsManager.getRegularBalance(v3));
        // svC was given 64 + 48 emerald blocks, which is 1008 emeralds; 990 + 10 deposited leaves
        // 8.
        assertEquals(1008 - 1000, PlayerPortfolio.countEmeralds(v3));
        assertTrue(SavingsManager.depositRegular(v3, 1).contains("Savings full"));
        assertEquals(8, PlayerPortfolio.countEmeralds(v3));
    }

    @Test
    void highYieldDepositNeedsAnOffer() {
        Play play = new Play().run("join svD", "svD give emerald 64");
        class_3222 v4 = play.player("svD");
        assertTrue(SavingsManager.depositLimited(v4, 40).contains("No Limited Time offer"));
        assertEquals(64, PlayerPortfolio.countEmeralds(v4));
        assertEquals(0, SavingsManager.getLimitedBalance(v4));

        // Offers come at random (10% a day); 300 days without one has odds of about 2e-14.
        for (int d = 0; d < 300 && !SavingsManager.isLimitedOfferAvailable(v4); d++) play.run(DAY);
        assertTrue(SavingsManager.depositLimited(v4, 40).contains("Deposited 40e into High Yield"));
        // Of the 64 emeralds given, 40 went into High Yield, which leaves 24.
        assertEquals(24, PlayerPortfolio.countEmeralds(v4));
        assertEquals(40, SavingsManager.getLimitedBalance(v4));
        assertFalse(SavingsManager.isLimitedOfferAvailable(v4));
    }
}
