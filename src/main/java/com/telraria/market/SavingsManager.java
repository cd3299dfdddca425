package com.telraria.market;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

// Manages two types of bank savings:
// 1. Regular Savings - flat 3% daily, emeralds, 1000e deposit limit
// 2. Limited Time High Yield Savings - 6% daily for 30 days, offered at random
public class SavingsManager {
    private static final String SAVE_KEY = "MarketSavings";
    /**
     * Limits the balance after a deposit, not the amount of one deposit. Example: at 990 a deposit
     * of 50 takes only 10. Interest can carry the balance past this, and then deposits are
     * refused.
     */
    private static final int MAX_DEPOSIT = 1000;    // deposit cap
    /**
     * Compounding stops growing a balance at this value.
     */
    private static final int MAX_BALANCE = 5000;    // balance cap
    /**
     * Interest is floored to whole emeralds. 34 grows to 35, but balances of 33 or less never
     * grow.
     */
    private static final double REGULAR_RATE = 0.03;    // 3% daily
    /**
     * Floored as well: 17 grows to 18, but 16 or less never grows.
     */
    private static final double LIMITED_RATE = 0.06;    // 6% daily
    private static final int LIMITED_DURATION = 30;       // days
    /**
     * Rolled once per game day for each online player who has no limited account or pending offer.
     */
    private static final float LIMITED_OFFER_CHANCE = 0.10f; // 10% per day
    /**
     * Counted from the most recent deposit.
     */
    private static final int LOCKUP_DAYS = 20;

    // Track last day we checked for offers, stored in memory (resets on restart).
    private static long lastCheckedDay = -1;

    // Per-tick cache: reduces NBT round-trips for repeated reads within the same server tick.
    // The NBT is still updated on every deposit/withdraw.
    private record CachedSavings(SavingsData data, int gameTick) {}
    /**
     * An entry is valid only for the server tick it was loaded on. Within that tick every read
     * returns the same mutable object.
     */
    private static final Map<UUID, CachedSavings> cache = new HashMap<>();

    private static long getGameDay(class_3222 player) {
        // Uses the overworld clock, whatever level the player is in.
        return player.method_5682().method_30002().method_8510() / 24000L;
    }

    private static long getGameDayFromLevel(class_3218 level) {
        return level.method_8510() / 24000L;
    }

    // Returns cached SavingsData when the server has not ticked since last load.
    private static SavingsData getCached(class_3222 player) {
        UUID uid = player.method_5667();
        int tick = player.method_5682().method_3780();
        CachedSavings cached = cache.get(uid);
        if (cached != null && cached.gameTick() == tick) return cached.data();
        SavingsData data = loadFromNBT(player);
        long gameDay = getGameDay(player);
        // Every fresh load brings interest up to date and saves it at once.
        if (updateInterest(data, gameDay)) saveToNBT(player, data);
        cache.put(uid, new CachedSavings(data, tick));
        return data;
    }

    // Called after any write so the next read returns the updated state immediately.
    private static void invalidateCache(class_3222 player) {
        cache.remove(player.method_5667());
    }

    // Server tick: check for limited savings offers and expired accounts every day.
    public static void onServerTick(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        long gameDay = getGameDayFromLevel(overworld);
        // Also fires when the day moves backwards, because this is a != check.
        if (gameDay != lastCheckedDay) {
            lastCheckedDay = gameDay;
            for (class_3222 player : server.method_3760().method_14571()) {
                SavingsData data = getCached(player);

                // Notify player while the limited account is expired but not withdrawn.
                if (data.limitedBalance > 0 && data.limitedDaysRemaining <= 0) {
                    player.method_64398(class_2561.method_43470(
                        "§6§l[Market] §cYour High Yield Savings expired! Withdraw §a"
                        + data.limitedBalance + "e§c at a terminal."));
                }

                // Don't make a new limited offer if the player already has an active
                // or expired-but-not-withdrawn account.
                if (data.limitedBalance <= 0 && !data.limitedOfferActive
                        && Math.random() < LIMITED_OFFER_CHANCE) {
                    data.limitedOfferActive = true;
                    // The offer is valid only on this day; see isLimitedOfferAvailable.
                    data.limitedOfferDay = gameDay;
                    saveToNBT(player, data);
                    invalidateCache(player);
                    player.method_64398(class_2561.method_43470(
                        "§6§l[Market] §6★ Limited Time High Yield Savings available! §e6% daily for 30 days. §7Visit a terminal today!"));
                }
                // Expire missed offers (player didn't act).
                if (data.limitedOfferActive && gameDay > data.limitedOfferDay
                        && data.limitedBalance <= 0) {
                    data.limitedOfferActive = false;
                    saveToNBT(player, data);
                    invalidateCache(player);
                }
            }
        }
    }

    // Apply compound daily interest to both accounts for every game day elapsed.
    // Catches up automatically when a player logs in after being offline.
    // Mutates data in place - caller is responsible for saveToNBT if true is returned.
    private static boolean updateInterest(SavingsData data, long gameDay) {
        // The first call only stamps the day and grants no interest.
        if (data.lastInterestDay < 0) { data.lastInterestDay = gameDay; return true; }
        long elapsed = gameDay - data.lastInterestDay;
        // Returns false without moving lastInterestDay when the day goes backwards.
        if (elapsed <= 0) return false;
        // Cap catch-up at 90 days to bound the work after very long offline gaps.
        elapsed = Math.min(elapsed, 90);
        boolean changed = false;

        if (data.regularBalance > 0) {
            for (long d = 0; d < elapsed; d++)
                data.regularBalance = Math.min(MAX_BALANCE, (int) Math.floor(data.regularBalance * (1.0 + REGULAR_RATE)));
            changed = true;
        }
        if (data.limitedBalance > 0) {
            long eligibleDays = Math.max(data.limitedDaysRemaining, 0);
            // High yield accrues only for the days left in its window. Example: 5 days left and 8
            // elapsed gives 5 accruals.
            long limDays = Math.min(elapsed, eligibleDays);
            for (long d = 0; d < limDays; d++) {
                data.limitedBalance = Math.min(MAX_BALANCE, (int) Math.floor(data.limitedBalance * (1.0 + LIMITED_RATE)));
                data.limitedDaysRemaining--;
            }
            changed = true;
        }

        // With both balances empty the day still advances but false is returned, so it persists
        // only through a later save.
        data.lastInterestDay = gameDay;
        return changed;
    }

    // Regular Savings
    // Returns days remaining on the 20-day lockup, or 0 if free to withdraw.
    public static int getRegularLockupDaysLeft(class_3222 player) {
        SavingsData data = getCached(player);
        long gameDay = getGameDay(player);
        // 0 means the account was never locked or has been emptied.
        if (data.regUnlockDay <= 0) return 0;
        return Math.max(0, (int)(data.regUnlockDay - gameDay));
    }

    // High Yield Savings - returns days remaining on the 20-day lockup.
    // A zero result is also used once an expired high-yield balance is eligible for withdrawal.
    public static int getLimitedLockupDaysLeft(class_3222 player) {
        SavingsData data = getCached(player);
        // An expired account skips the lockup check.
        if (data.limitedBalance > 0 && data.limitedDaysRemaining <= 0) return 0; // expired = free to withdraw
        long gameDay = getGameDay(player);
        if (data.limUnlockDay <= 0) return 0;
        return Math.max(0, (int)(data.limUnlockDay - gameDay));
    }

    // Regular Savings
    public static String depositRegular(class_3222 player, int amount) {
        if (amount <= 0) return "§cInvalid amount.";
        SavingsData data = getCached(player);
        long gameDay = getGameDay(player);
        if (data.regularBalance + amount > MAX_DEPOSIT) {
            int can = MAX_DEPOSIT - data.regularBalance;
            if (can <= 0) return "§cSavings full (max " + MAX_DEPOSIT + "e deposit).";
            amount = can;
        }
        int cash = PlayerPortfolio.countEmeralds(player);
        if (cash < amount) return "§cNot enough emeralds. Have " + cash + ", need " + amount + ".";
        PlayerPortfolio.removeEmeraldsPublic(player, amount);
        data.regularBalance += amount;
        // Every deposit, however small, restarts the full 20-day lock.
        data.regUnlockDay = gameDay + LOCKUP_DAYS;
        if (data.lastInterestDay < 0) data.lastInterestDay = gameDay;
        saveToNBT(player, data);
        invalidateCache(player);
        return "§a✔ Deposited " + amount + "e. Balance: " + data.regularBalance + "e"
            + " §7(locked " + LOCKUP_DAYS + " days)";
    }

    public static String withdrawRegular(class_3222 player, int amount) {
        if (amount <= 0) return "§cInvalid amount.";
        SavingsData data = getCached(player);
        long gameDay = getGameDay(player);
        // The account unlocks on the day regUnlockDay is reached.
        if (data.regUnlockDay > 0 && gameDay < data.regUnlockDay) {
            int left = (int)(data.regUnlockDay - gameDay);
            return "§c✘ Account locked! " + left + " day" + (left != 1 ? "s" : "") + " remaining.";
        }
        if (amount > data.regularBalance) amount = data.regularBalance;
        if (amount <= 0) return "§cNothing to withdraw.";
        data.regularBalance -= amount;
        // Emptying the account clears the lock.
        if (data.regularBalance <= 0) data.regUnlockDay = 0;
        PlayerPortfolio.giveEmeraldsPublic(player, amount);
        saveToNBT(player, data);
        invalidateCache(player);
        return "§a✔ Withdrew " + amount + "e. Remaining: " + data.regularBalance + "e";
    }

    // Debt collection: deducts up to `amount` from savings, regular account first,
    // then High Yield. Returns total emeralds collected.
    public static int deductForDebt(class_3222 player, int amount) {
        // Ignores lockups and expiry; the regular balance is drained before High Yield.
        if (amount <= 0) return 0;
        SavingsData data = getCached(player);
        int taken = 0;
        int fromRegular = Math.min(amount, data.regularBalance);
        if (fromRegular > 0) {
            data.regularBalance -= fromRegular;
            if (data.regularBalance <= 0) data.regUnlockDay = 0;
            taken += fromRegular;
        }
        int remaining = amount - taken;
        int fromLimited = Math.min(remaining, data.limitedBalance);
        if (fromLimited > 0) {
            data.limitedBalance -= fromLimited;
            if (data.limitedBalance <= 0) { data.limitedDaysRemaining = 0; data.limUnlockDay = 0; }
            taken += fromLimited;
        }
        if (taken > 0) { saveToNBT(player, data); invalidateCache(player); }
        return taken;
    }

    // Limited Time Savings
    public static String depositLimited(class_3222 player, int amount) {
        if (amount <= 0) return "§cInvalid amount.";
        SavingsData data = getCached(player);
        long gameDay = getGameDay(player);
        // A deposit is allowed with an offer made today, or as a top-up while a window is running.
        if (!isLimitedOfferAvailable(player) && data.limitedBalance <= 0) return "§cNo Limited Time offer available.";
        // Block top-ups while an account is expired but unwithdrawn.
        if (data.limitedBalance > 0 && data.limitedDaysRemaining <= 0)
            return "§cThis High Yield account has EXPIRED: withdraw your balance before depositing again.";
        if (data.limitedBalance + amount > MAX_DEPOSIT) {
            int can = MAX_DEPOSIT - data.limitedBalance;
            if (can <= 0) return "§cLimited account full (max " + MAX_DEPOSIT + "e deposit).";
            amount = can;
        }
        int cash = PlayerPortfolio.countEmeralds(player);
        if (cash < amount) return "§cNot enough emeralds. Have " + cash + ", need " + amount + ".";
        PlayerPortfolio.removeEmeraldsPublic(player, amount);
        data.limitedBalance += amount;
        data.limUnlockDay = gameDay + LOCKUP_DAYS;
        // Start the 30-day window only when no window is running yet.
        if (data.limitedDaysRemaining <= 0) data.limitedDaysRemaining = LIMITED_DURATION;
        // A deposit uses up the offer.
        data.limitedOfferActive = false;
        saveToNBT(player, data);
        invalidateCache(player);
        return "§a✔ Deposited " + amount + "e into High Yield. Balance: " + data.limitedBalance + "e"
            + " §7(locked " + LOCKUP_DAYS + " days, expires in " + data.limitedDaysRemaining + " days)";
    }

    public static String withdrawLimited(class_3222 player, int amount) {
        if (amount <= 0) return "§cInvalid amount.";
        SavingsData data = getCached(player);
        long gameDay = getGameDay(player);
        boolean expired = data.limitedBalance > 0 && data.limitedDaysRemaining <= 0;
        // Lockup only applies to active accounts; expired accounts are always withdrawable.
        if (!expired && data.limUnlockDay > 0 && gameDay < data.limUnlockDay) {
            int left = (int)(data.limUnlockDay - gameDay);
            return "§c✘ Account locked! " + left + " day" + (left != 1 ? "s" : "") + " remaining.";
        }
        if (amount > data.limitedBalance) amount = data.limitedBalance;
        if (amount <= 0) return "§cNothing to withdraw.";
        data.limitedBalance -= amount;
        // Reset account if fully emptied.
        if (data.limitedBalance <= 0) { data.limitedDaysRemaining = 0; data.limUnlockDay = 0; }
        PlayerPortfolio.giveEmeraldsPublic(player, amount);
        saveToNBT(player, data);
        invalidateCache(player);
        return "§a✔ Withdrew " + amount + "e from High Yield. Remaining: " + data.limitedBalance + "e";
    }

    // Get balances
    public static int getRegularBalance(class_3222 player) {
        return getCached(player).regularBalance;
    }
    public static int getLimitedBalance(class_3222 player) {
        return getCached(player).limitedBalance;
    }
    public static int getLimitedDaysRemaining(class_3222 player) {
        return getCached(player).limitedDaysRemaining;
    }
    public static boolean isLimitedOfferAvailable(class_3222 player) {
        SavingsData data = getCached(player);
        long gameDay = getGameDay(player);
        return data.limitedOfferActive && gameDay == data.limitedOfferDay;
    }
    public static boolean hasActiveLimited(class_3222 player) {
        return getCached(player).limitedBalance > 0;
    }
    // True when the High Yield account has matured past 30 days and is ready to withdraw.
    public static boolean isLimitedExpired(class_3222 player) {
        SavingsData d = getCached(player);
        return d.limitedBalance > 0 && d.limitedDaysRemaining <= 0;
    }

    // NBT
    // Package-visible mutable struct: updateInterest() modifies it in place.
    static class SavingsData {
        int regularBalance = 0;
        long lastInterestDay = -1;
        long regUnlockDay = 0;           // game-day when regular lock ends (0 = unlocked)
        int limitedBalance = 0;
        int limitedDaysRemaining = 0;
        boolean limitedOfferActive = false;
        long limitedOfferDay = 0;
        long limUnlockDay = 0;           // game-day when limited lock ends (0 = unlocked)
    }

    private static SavingsData loadFromNBT(class_3222 player) {
        SavingsData data = new SavingsData();
        class_2487 persistent = persistedRoot(player);
        // With no saved tag, all defaults apply, including lastInterestDay -1.
        if (persistent.method_10545(SAVE_KEY)) {
            class_2487 tag = persistent.method_10562(SAVE_KEY).orElse(new class_2487());
            data.regularBalance = tag.method_68083("RegBal", 0);
            data.lastInterestDay = tag.method_68080("LastDay", -1L);
            data.regUnlockDay = tag.method_68080("RegUnlock", 0L);
            data.limitedBalance = tag.method_68083("LimBal", 0);
            data.limitedDaysRemaining = tag.method_68083("LimDays", 0);
            data.limitedOfferActive = tag.method_68566("LimOffer", false);
            data.limitedOfferDay = tag.method_68080("LimOfferDay", 0L);
            data.limUnlockDay = tag.method_68080("LimUnlock", 0L);
        }
        return data;
    }

    private static void saveToNBT(class_3222 player, SavingsData data) {
        class_2487 tag = new class_2487();
        tag.method_10569("RegBal", data.regularBalance);
        tag.method_10544("LastDay", data.lastInterestDay);
        tag.method_10544("RegUnlock", data.regUnlockDay);
        tag.method_10569("LimBal", data.limitedBalance);
        tag.method_10569("LimDays", data.limitedDaysRemaining);
        tag.method_10556("LimOffer", data.limitedOfferActive);
        tag.method_10544("LimOfferDay", data.limitedOfferDay);
        tag.method_10544("LimUnlock", data.limUnlockDay);
        // Replaces the whole savings tag on every save.
        persistedRoot(player).method_10566(SAVE_KEY, tag);
    }

    private static class_2487 persistedRoot(class_1657 player) {
        return PlayerPortfolio.persistedRoot(player);
    }
}
