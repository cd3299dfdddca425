/*
 * Pays players in vanilla items for holding stocks and sector funds, keeping pending counts in a
 * sub-tag of each player's persisted data until they are collected. calculateDividends credits one
 * period to the given players from live trade activity, stamps each player's last-paid tick and
 * snapshots activity per stock. onPlayerLogin later credits up to five missed periods from that
 * snapshot. collectDividends hands out at most 64 items per stock per call and reports the payout
 * to the market as supply, while getPendingSummary and hasPendingDividends only read the counts.
 */
package com.telraria.market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public class DividendManager {

    private static final String DIV_KEY = "MarketDividends";
    private static final String LAST_DIV_TICK_KEY = "MarketLastDivTick";

    /**
     * Length of one dividend period in market ticks; isDividendTick and the offline catch-up in
     * onPlayerLogin both divide by it.
     */
    private static final int DIVIDEND_INTERVAL = 3;

    /**
     * Share of holdings paid per unit of capped activity, before the divide by 5 and the price
     * scaling in awardDividendForStock.
     */
    private static final float DIVIDEND_RATE = 0.004f;

    /**
     * Largest count handed out per stock in one collectDividends call; it is also the unit of the
     * stored cap.
     */
    private static final int MAX_ITEMS_PER_STOCK = 64;

    /**
     * Caps the periods credited on one login. Times MAX_ITEMS_PER_STOCK, it also caps a stock's
     * stored count at 320.
     */
    private static final int MAX_UNCOLLECTED_PERIODS = 5;

    /**
     * Activity assumed for a stock with no snapshot yet. With the current values it equals the
     * floor below, so a missing snapshot and a quiet stock pay the same.
     */
    private static final float BASELINE_ACTIVITY = 25f;

    private static final float NPC_ACTIVITY_FLOOR = 25f;

    /**
     * Activity per stock captured at the end of calculateDividends and read by the offline
     * catch-up. It is held only in memory in this class, so before the first calculateDividends
     * call every stock falls back to BASELINE_ACTIVITY.
     */
    private static final Map<String, Float> lastActivitySnapshot = new HashMap<>();

    private static final Map<String, DividendItem> DIVIDEND_ITEMS = new HashMap<>();

    // Stock id -> vanilla item paid out as dividend, with base quantity multiplier
    static {
        // Several stocks share an item (iron and defense both pay iron_ingot), but each keeps its
        // own pending count. baseQty multiplies the count after flooring.
        div("iron", "iron_ingot", 1);
        div("gold", "gold_ingot", 1);
        div("copper", "copper_ingot", 1);
        div("netherite", "netherite_scrap", 1);
        div("wheat", "wheat", 2);
        div("carrot", "carrot", 2);
        div("potato", "potato", 2);
        div("beetroot", "beetroot", 2);
        div("melon", "melon_slice", 2);
        div("pumpkin", "pumpkin", 1);
        div("sugarcane", "sugar_cane", 2);
        div("cocoa", "cocoa_beans", 2);
        div("meat", "cooked_beef", 1);
        div("mushroom", "red_mushroom", 2);
        div("honey", "honeycomb", 1);
        div("husbandry", "leather", 1);
        div("fishing", "cod", 2);
        div("oak", "oak_log", 2);
        div("spruce", "spruce_log", 2);
        div("birch", "birch_log", 2);
        div("dark_oak", "dark_oak_log", 2);
        div("jungle", "jungle_log", 2);
        div("acacia", "acacia_log", 2);
        div("mangrove", "mangrove_log", 2);
        div("cherry", "cherry_log", 2);
        div("bamboo", "bamboo", 4);
        div("redstone", "redstone", 2);
        div("piston", "piston", 1);
        div("observer", "observer", 1);
        div("hopper", "hopper", 1);
        div("tnt", "tnt", 1);
        div("sculk", "sculk", 1);
        div("diamond", "diamond", 1);
        div("emerald", "emerald", 1);
        div("lapis", "lapis_lazuli", 2);
        div("amethyst", "amethyst_shard", 2);
        div("prismarine", "prismarine_shard", 2);
        div("quartz", "quartz", 2);
        div("blaze", "blaze_rod", 1);
        div("netherwart", "nether_wart", 2);
        div("glowstone", "glowstone_dust", 2);
        div("crimson", "crimson_stem", 2);
        div("warped", "warped_stem", 2);
        div("basalt", "basalt", 2);
        div("soul_sand", "soul_sand", 2);
        div("melee", "iron_sword", 1);
        div("ranged", "arrow", 4);
        div("defense", "iron_ingot", 1);
        div("alchemy", "glass_bottle", 2);
        div("aftermath", "bone", 2);
        div("stone", "cobblestone", 4);
        div("glass", "glass", 2);
        div("concrete", "white_concrete", 2);
        div("terracotta", "terracotta", 2);
        div("brick", "brick", 2);
        div("sand", "sand", 3);
        div("clay", "clay_ball", 2);
        div("packed_ice", "packed_ice", 1);
        div("deepslate", "deepslate", 3);
        div("tuff", "tuff", 3);
        div("ender_pearl", "ender_pearl", 1);
        div("shulker", "shulker_shell", 1);
        div("chorus", "chorus_fruit", 2);
        div("end_stone", "end_stone", 3);
        div("end_rod", "end_rod", 1);
        div("purpur", "purpur_block", 2);
        div("dragon_head", "dragon_breath", 1);
        div("elytra", "phantom_membrane", 1);
        div("obsidian", "obsidian", 2);
    }

    private static void div(String stockId, String itemId, int baseQty) {
        DIVIDEND_ITEMS.put(stockId, new DividendItem(itemId, baseQty));
    }

    private record DividendItem(String itemId, int baseQty) {}

    /**
     * Awards come before the snapshot is taken, so this pass reads live accumulators and the
     * snapshot only serves later logins.
     */
    public static void calculateDividends(MarketSavedData data, List<class_3222> players) {
        int currentTick = data.getMarketTickCount();

        for (class_3222 player : players) {
            awardOnePeriod(player, data, true);
            // Stores the tick plus one, so even a payout at tick 0 leaves a positive value that
            // onPlayerLogin does not treat as unset. For a payout at tick 9, the stored 10 means a
            // login at tick 12 sees 2 missed ticks and pays nothing, while a login at tick 13 pays
            // one period.
            persistedRoot(player).method_10569(LAST_DIV_TICK_KEY, currentTick + 1);
        }

        // Activity is the sum of the supply and demand accumulators, read for every stock in data,
        // not only for those with a dividend item.
        for (Map.Entry<String, MarketSavedData.StockState> entry : data.getAllStocks().entrySet()) {
            MarketSavedData.StockState state = entry.getValue();
            lastActivitySnapshot.put(entry.getKey(),
                state.supplyAccumulator + state.demandAccumulator);
        }
    }

    private static void awardOnePeriod(class_3222 player, MarketSavedData data, boolean useLiveActivity) {
        class_2487 divTag = getOrCreateDivTag(player);

        // Direct holdings are counted per stock; a stock with no dividend item is dropped inside
        // awardDividendForStock.
        for (String stockId : Commodity.getAllStocks().keySet()) {
            float holdings = PlayerPortfolio.getHoldings(player, stockId);
            if (holdings <= 0) continue;

            float activity = getActivity(stockId, data, useLiveActivity);
            awardDividendForStock(divTag, stockId, holdings, activity, data);
        }

        for (String sectorId : Commodity.SECTOR_IDS) {
            float fundHoldings = PlayerPortfolio.getFundHoldings(player, sectorId);
            if (fundHoldings <= 0) continue;

            // A fund's units are split evenly across its sector's stocks: 30 units in a
            // three-stock sector count as 10 of each, which then earn like direct holdings.
            List<String> stockIds = Commodity.getStockIdsInSector(sectorId);
            float perStock = fundHoldings / stockIds.size();
            for (String stockId : stockIds) {
                float activity = getActivity(stockId, data, useLiveActivity);
                awardDividendForStock(divTag, stockId, perStock, activity, data);
            }
        }
    }

    private static void awardDividendForStock(class_2487 divTag, String stockId,
            float holdings, float activity, MarketSavedData data) {

        DividendItem divItem = DIVIDEND_ITEMS.get(stockId);
        if (divItem == null) return;

        // Stays at 1.0 when the stock definition, the market data, the stock's state or a positive
        // base price is missing.
        float priceMultiplier = 1.0f;
        Commodity.StockDef def = Commodity.getStock(stockId);
        if (def != null && data != null) {
            MarketSavedData.StockState state = data.getStock(stockId);
            if (state != null && def.basePrice > 0) {
                float ratio = state.currentPrice / def.basePrice;
                // Half fixed, half proportional to price: 1.0 at base price, 1.5 at double base,
                // 0.75 at half base.
                priceMultiplier = 0.5f + (ratio * 0.5f);
            }
        }

        // Activity is capped at 100. Worked case: 100 units at activity 50 and base price give 100
        // * 0.004 * 50 / 5 * 1 = 4, and a baseQty of 2 makes 8 items. At the floor activity of 25
        // the same holding earns 2 before baseQty. Flooring happens before the baseQty multiply,
        // so fractions are lost first.
        int earned = (int) Math.floor(holdings * DIVIDEND_RATE * Math.min(activity, 100f)
            / 5f * priceMultiplier);
        earned *= divItem.baseQty;

        // A holding too small to reach one whole item adds nothing and creates no entry.
        if (earned <= 0) return;

        // Pending count for this stock, 0 when none is stored.
        int current = divTag.method_68083(stockId, 0);
        // Hard cap: never let accumulated dividends exceed MAX_UNCOLLECTED_PERIODS worth of items.
        // This means if a player ignores the terminal for 100 periods, they come back
        // to only (MAX_UNCOLLECTED_PERIODS * MAX_ITEMS_PER_STOCK) items, not 100x that.
        int newTotal = Math.min(current + earned, MAX_UNCOLLECTED_PERIODS * MAX_ITEMS_PER_STOCK);
        divTag.method_10569(stockId, newTotal);
    }

    /**
     * Both paths return at least NPC_ACTIVITY_FLOOR, so even an untraded stock pays. The live path
     * reads the current accumulators; the other reads the last snapshot.
     */
    private static float getActivity(String stockId, MarketSavedData data, boolean useLive) {
        if (useLive) {
            MarketSavedData.StockState state = data.getStock(stockId);
            float playerActivity = (state != null)
                ? (state.supplyAccumulator + state.demandAccumulator)
                : 0f;
            // Activity never drops below the NPC floor.
            return Math.max(playerActivity, NPC_ACTIVITY_FLOOR);
        } else {
            return Math.max(lastActivitySnapshot.getOrDefault(stockId, BASELINE_ACTIVITY),
                NPC_ACTIVITY_FLOOR);
        }
    }

    public static void onPlayerLogin(class_3222 player) {
        // Returns without touching anything when the player's level is not a class_3218, because
        // MarketSavedData is read from that type.
        if (!(player.method_51469() instanceof class_3218 level)) return;

        MarketSavedData data = MarketSavedData.get(level);
        int currentTick = data.getMarketTickCount();

        int lastTick = persistedRoot(player).method_68083(LAST_DIV_TICK_KEY, 0);
        // A missing or non-positive stamp counts as a first login: the current tick is stored and
        // nothing is paid, so no back pay is owed for time before the player was seen.
        if (lastTick <= 0) {
            persistedRoot(player).method_10569(LAST_DIV_TICK_KEY, currentTick);
            return;
        }

        int ticksMissed = currentTick - lastTick;
        if (ticksMissed < DIVIDEND_INTERVAL) return;

        // Counts whole periods only, capped at five. With a last stamp of 10 and a current tick of
        // 27, the 17 ticks give 5 periods and the stamp moves to 25, keeping the 2 leftover ticks.
        int periodsMissed = ticksMissed / DIVIDEND_INTERVAL;
        periodsMissed = Math.min(periodsMissed, MAX_UNCOLLECTED_PERIODS);
        if (periodsMissed <= 0) return;

        // Each period uses the snapshot and the player's current holdings, so every catch-up
        // period pays the same amounts. The stored cap in awardDividendForStock still limits the
        // total.
        for (int period = 0; period < periodsMissed; period++) {
            awardOnePeriod(player, data, false);
        }

        // The part of a period not yet paid is kept, so a relog before the next dividend still counts it.
        persistedRoot(player).method_10569(LAST_DIV_TICK_KEY, currentTick - ticksMissed % DIVIDEND_INTERVAL);

        // The notice is sent only if something is pending after crediting, which may include
        // counts left from earlier periods.
        if (hasPendingDividends(player)) {
            player.method_64398(class_2561.method_43470(
                "§6§l[Market] §aDividends accrued while you were away (" +
                periodsMissed + " period" + (periodsMissed > 1 ? "s" : "") +
                "). Visit a terminal to collect!"));
        }
    }

    /**
     * Returns one text line per stock handed out, giving the count and display name; an empty list
     * means nothing was given.
     */
    public static List<String> collectDividends(class_3222 player) {
        class_2487 divTag = getOrCreateDivTag(player);
        List<String> collected = new ArrayList<>();

        MarketSavedData marketData = null;
        if (player.method_51469() instanceof class_3218 level) {
            marketData = MarketSavedData.get(level);
        }

        for (String stockId : Commodity.getAllStocks().keySet()) {
            int pending = divTag.method_68083(stockId, 0);
            if (pending <= 0) continue;

            DividendItem divItem = DIVIDEND_ITEMS.get(stockId);
            // A stock with no dividend item, or whose item cannot be resolved, is skipped and
            // keeps its whole pending count.
            if (divItem == null) continue;

            class_1799 stack = resolveItemStack(stockId, divItem);
            if (stack.method_7960()) continue;

            // At most 64 per stock per call: with 200 pending, 64 are given and 136 stay stored
            // for the next collection.
            int toGive = Math.min(pending, MAX_ITEMS_PER_STOCK);
            stack.method_7939(toGive);

            if (!player.method_31548().method_7394(stack)) {
                player.method_7328(stack, false);
            }

            // The pending count is reduced by the amount handed out, whichever of the two calls
            // above received the stack.
            divTag.method_10569(stockId, pending - toGive);

            if (marketData != null) {
                // Collected items are reported to the market as supply, weighted by the stock's
                // signal weight at half strength; this step is skipped when there is no class_3218
                // level.
                float weight = Commodity.getSignalWeight(stockId);
                marketData.addSupply(stockId, toGive * weight * 0.5f);
            }

            Commodity.StockDef def = Commodity.getStock(stockId);
            String name = def != null ? def.displayName : stockId;
            collected.add(toGive + "x " + name);
        }

        return collected;
    }

    /**
     * Shows each stored count capped at 64, the per-stock limit of one collection, rather than the
     * full stored count.
     */
    public static List<String> getPendingSummary(class_3222 player) {
        class_2487 divTag = getOrCreateDivTag(player);
        List<String> pending = new ArrayList<>();
        for (String stockId : Commodity.getAllStocks().keySet()) {
            int amount = divTag.method_68083(stockId, 0);
            if (amount <= 0) continue;
            int toGive = Math.min(amount, MAX_ITEMS_PER_STOCK);
            Commodity.StockDef def = Commodity.getStock(stockId);
            String name = def != null ? def.displayName : stockId;
            pending.add(toGive + "x " + name);
        }
        return pending;
    }

    /**
     * True as soon as any stock in Commodity's list has a positive count; entries for other keys
     * are not checked.
     */
    public static boolean hasPendingDividends(class_3222 player) {
        class_2487 divTag = getOrCreateDivTag(player);
        for (String stockId : Commodity.getAllStocks().keySet()) {
            if (divTag.method_68083(stockId, 0) > 0) return true;
        }
        return false;
    }

    /**
     * Looks the item up under the minecraft namespace and returns a one-item stack. It returns
     * class_1799.field_8037 when the lookup yields null, yields class_1802.field_8162, or throws;
     * collectDividends tests the result with method_7960.
     */
    private static class_1799 resolveItemStack(String stockId, DividendItem divItem) {
        try {
            class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654("minecraft:" + divItem.itemId));
            if (item != null && item != class_1802.field_8162) {
                return new class_1799(item, 1);
            }
        } catch (Exception e) {
            // Registry lookup failed
        }
        return class_1799.field_8037;
    }

    /**
     * Always writes the tag back under DIV_KEY, so a newly created tag is attached to the player's
     * data before callers store counts in it. Read-only callers therefore also create an empty
     * entry.
     */
    private static class_2487 getOrCreateDivTag(class_3222 player) {
        class_2487 persistent = persistedRoot(player);
        class_2487 tag;
        if (persistent.method_10545(DIV_KEY)) {
            tag = persistent.method_10562(DIV_KEY).orElse(new class_2487());
        } else {
            tag = new class_2487();
        }
        persistent.method_10566(DIV_KEY, tag);
        return tag;
    }

    /**
     * True on positive multiples of DIVIDEND_INTERVAL, such as ticks 3, 6 and 9; tick 0 is
     * excluded.
     */
    public static boolean isDividendTick(int marketTick) {
        return marketTick > 0 && marketTick % DIVIDEND_INTERVAL == 0;
    }

    /**
     * All dividend state lives under the root that PlayerPortfolio exposes.
     */
    private static class_2487 persistedRoot(class_1657 player) {
        return PlayerPortfolio.persistedRoot(player);
    }

}
