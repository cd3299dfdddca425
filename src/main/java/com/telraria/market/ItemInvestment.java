/*
 * Turns items from a player's inventory into fractional stock shares. A static table maps item
 * path strings to a stock id and a per-item value, and suffix and substring rules in fuzzyMatch
 * cover item families the table lacks; getItemValue and getEntryForItem both consult the table
 * first, then the rules. invest checks the stock and the player's holdings, then scans inventory
 * slots 0 to 35 and removes matching items up to a requested count and a value ceiling derived
 * from the 1000-share cap. It splits the consumed items between the full and reduced bonus tiers
 * using the player's lifetime count, records the shares through PlayerPortfolio, and feeds a
 * capped supply signal into MarketSavedData. Both lookup maps are filled in static initializers
 * and are only read afterwards.
 */
package com.telraria.market;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Tiered item-to-share investment. Beyond 1024 lifetime valid items invested into a stock,
 * the reduced bonus is locked in permanently.
 */
public class ItemInvestment {

    /**
     * Multiplier on item value while the player's lifetime count for the stock is below
     * BONUS_TIER_THRESHOLD; 1.15 buys 15% more shares than the raw value would.
     * STOCK_BONUS_OVERRIDE replaces it per stock.
     */
    private static final float INVESTMENT_BONUS = 1.15f;
    /**
     * Multiplier for items counted past the threshold; the success messages print a fixed 5% for
     * this tier, so changing it also means changing those strings.
     */
    private static final float REDUCED_BONUS = 1.05f;
    /**
     * Lifetime item count per stock at which the full tier ends; items past it earn REDUCED_BONUS.
     */
    private static final int BONUS_TIER_THRESHOLD = 1024;

    /**
     * Scales the consumed item count into a raw supply signal: 64 items with signal weight 1 give
     * 32 before SupplyTracker caps it.
     */
    private static final float SUPPLY_SIGNAL_MULT = 0.5f;

    /**
     * Stock ids whose full-tier bonus differs from INVESTMENT_BONUS; any stock missing here uses
     * the default.
     */
    private static final Map<String, Float> STOCK_BONUS_OVERRIDE = new HashMap<>();
    static {
        STOCK_BONUS_OVERRIDE.put("copper", 1.20f);
    }

    /**
     * Only the full tier can be overridden; the reduced tier is REDUCED_BONUS for every stock.
     */
    private static float getFullBonus(String stockId) {
        return STOCK_BONUS_OVERRIDE.getOrDefault(stockId, INVESTMENT_BONUS);
    }

    /**
     * The stock an item feeds and the value one item adds before any bonus, in the same units as a
     * stock price.
     */
    record InvestEntry(String stockId, float value) { }

    /**
     * Keyed by item path; putting the same key twice would keep only the later entry. An exact
     * entry always wins over fuzzyMatch in both lookup methods.
     */
    private static final Map<String, InvestEntry> EXACT_ITEMS = new LinkedHashMap<>();

    private static void put(String itemPath, String stockId, float value) {
        EXACT_ITEMS.put(itemPath, new InvestEntry(stockId, value));
    }

    static {
        // Most block forms are worth about nine of their base item: iron_ingot 0.25 gives
        // iron_block 2.25, diamond 1.0 gives diamond_block 9.0.
        put("iron_ingot",    "iron",       0.25f);
        put("iron_block",    "iron",       2.25f);
        put("gold_ingot",    "gold",       0.33f);
        put("gold_block",    "gold",       3.0f);
        put("copper_ingot",  "copper",     0.10f);
        put("copper_block",  "copper",     0.90f);
        put("netherite_ingot","netherite", 5.0f);
        put("netherite_scrap","netherite", 1.25f);

        // ─── Agriculture ────────────────────────────────────────────────
        put("wheat",         "wheat",      0.05f);
        put("hay_block",     "wheat",      0.45f);
        put("carrot",        "carrot",     0.05f);
        put("golden_carrot", "carrot",     0.40f);
        put("potato",        "potato",     0.04f);
        put("baked_potato",  "potato",     0.06f);
        put("beetroot",      "beetroot",   0.07f);
        put("melon_slice",   "melon",      0.05f);
        put("melon",         "melon",      0.35f);
        put("pumpkin",       "pumpkin",    0.15f);
        put("carved_pumpkin","pumpkin",    0.15f);
        put("sugar_cane",    "sugarcane",  0.04f);
        put("sugar",         "sugarcane",  0.03f);
        put("cocoa_beans",   "cocoa",      0.10f);

        // ─── Meat / Husbandry ───────────────────────────────────────────
        put("beef",          "meat",       0.10f);
        put("cooked_beef",   "meat",       0.12f);
        put("porkchop",      "meat",       0.10f);
        put("cooked_porkchop","meat",      0.12f);
        put("chicken",       "meat",       0.06f);
        put("cooked_chicken","meat",       0.08f);
        put("mutton",        "meat",       0.08f);
        put("cooked_mutton", "meat",       0.10f);
        put("rabbit",        "meat",       0.06f);
        put("cooked_rabbit", "meat",       0.08f);
        put("brown_mushroom","mushroom",   0.065f);
        put("red_mushroom",  "mushroom",   0.065f);
        put("mushroom_stew", "mushroom",   0.15f);
        put("honeycomb",     "honey",      0.15f);
        put("honey_bottle",  "honey",      0.20f);
        put("honeycomb_block","honey",     0.60f);
        put("leather",       "husbandry",  0.15f);
        put("feather",       "husbandry",  0.03f);
        put("egg",           "husbandry",  0.02f);

        // ─── Fishing ────────────────────────────────────────────────────
        put("cod",           "fishing",    0.12f);
        put("cooked_cod",    "fishing",    0.14f);
        put("salmon",        "fishing",    0.15f);
        put("cooked_salmon", "fishing",    0.17f);
        put("tropical_fish", "fishing",    0.25f);
        put("pufferfish",    "fishing",    0.20f);

        // A log and its stripped form share a stock and a value, so stripping a log does not
        // change what it is worth.
        put("oak_log",              "oak",       0.03f);
        put("stripped_oak_log",     "oak",       0.03f);
        put("spruce_log",           "spruce",    0.03f);
        put("stripped_spruce_log",  "spruce",    0.03f);
        put("birch_log",            "birch",     0.03f);
        put("stripped_birch_log",   "birch",     0.03f);
        put("dark_oak_log",         "dark_oak",  0.03f);
        put("stripped_dark_oak_log","dark_oak",  0.03f);
        put("jungle_log",           "jungle",    0.05f);
        put("stripped_jungle_log",  "jungle",    0.05f);
        put("acacia_log",           "acacia",    0.04f);
        put("stripped_acacia_log",  "acacia",    0.04f);
        put("mangrove_log",         "mangrove",  0.05f);
        put("stripped_mangrove_log","mangrove",  0.05f);
        put("cherry_log",           "cherry",    0.08f);
        put("stripped_cherry_log",  "cherry",    0.08f);
        put("bamboo",               "bamboo",    0.01f);
        put("bamboo_block",         "bamboo",    0.09f);
        put("redstone",             "redstone",  0.10f);
        put("redstone_block",       "redstone",  0.90f);
        put("piston",               "piston",    0.50f);
        put("sticky_piston",        "piston",    0.70f);
        put("observer",             "observer",  0.40f);
        put("hopper",               "hopper",    1.50f);
        put("tnt",                  "tnt",       1.00f);
        put("sculk",                "sculk",     0.70f);
        put("sculk_catalyst",       "sculk",     1.20f);
        put("sculk_sensor",         "sculk",     0.90f);
        put("sculk_shrieker",       "sculk",     1.00f);

        put("diamond",       "diamond",    1.0f);
        put("diamond_block", "diamond",    9.0f);
        put("lapis_lazuli",  "lapis",      0.15f);
        put("lapis_block",   "lapis",      1.35f);
        put("amethyst_shard","amethyst",   0.15f);
        put("amethyst_block","amethyst",   0.60f);
        put("prismarine_shard","prismarine",0.60f);
        put("prismarine_crystals","prismarine",0.50f);
        put("quartz",        "quartz",     0.08f);
        put("quartz_block",  "quartz",     0.32f);

        put("blaze_rod",     "blaze",      0.5f);
        put("blaze_powder",  "blaze",      0.25f);
        put("nether_wart",   "netherwart", 0.05f);
        put("glowstone_dust","glowstone",  0.10f);
        put("glowstone",     "glowstone",  0.40f);

        put("crimson_stem",       "crimson",  0.05f);
        put("stripped_crimson_stem","crimson",  0.05f);
        put("warped_stem",        "warped",   0.05f);
        put("stripped_warped_stem","warped",   0.05f);
        put("basalt",   "basalt",  0.03f);
        put("polished_basalt","basalt",0.03f);
        put("soul_sand", "soul_sand",  0.04f);
        put("soul_soil", "soul_sand",  0.04f);

        // ─── Combat: Melee weapons ──────────────────────────────────────
        put("wooden_sword",    "melee",  0.05f);
        put("stone_sword",     "melee",  0.10f);
        put("iron_sword",      "melee",  0.60f);
        put("iron_axe",        "melee",  0.75f);
        put("diamond_sword",   "melee",  2.50f);
        put("diamond_axe",     "melee",  3.50f);
        put("netherite_sword", "melee",  8.00f);
        put("netherite_axe",   "melee",  9.00f);

        // ─── Combat: Ranged ─────────────────────────────────────────────
        put("arrow",          "ranged",  0.05f);
        put("bow",            "ranged",  0.30f);
        put("crossbow",       "ranged",  1.00f);
        put("spectral_arrow", "ranged",  0.12f);

        // ─── Combat: Defense ────────────────────────────────────────────
        put("shield",              "defense",  0.50f);
        put("leather_helmet",      "defense",  0.20f);
        put("leather_chestplate",  "defense",  0.40f);
        put("leather_leggings",    "defense",  0.30f);
        put("leather_boots",       "defense",  0.20f);
        put("iron_helmet",         "defense",  1.25f);
        put("iron_chestplate",     "defense",  2.00f);
        put("iron_leggings",       "defense",  1.75f);
        put("iron_boots",          "defense",  1.00f);
        put("diamond_helmet",      "defense",  5.00f);
        put("diamond_chestplate",  "defense",  8.00f);
        put("diamond_leggings",    "defense",  7.00f);
        put("diamond_boots",       "defense",  4.00f);
        put("netherite_helmet",    "defense", 10.00f);
        put("netherite_chestplate","defense", 14.00f);
        put("netherite_leggings",  "defense", 12.00f);
        put("netherite_boots",     "defense",  8.00f);

        put("glass_bottle",  "alchemy",  0.02f);

        put("rotten_flesh",           "aftermath",0.02f);
        put("spider_eye",             "aftermath",0.05f);
        put("gunpowder",              "aftermath",0.10f);
        put("bone",                   "aftermath",0.04f);
        put("bone_block",             "aftermath",0.36f);
        put("phantom_membrane",       "aftermath",0.30f);
        put("wither_skeleton_skull",  "aftermath",2.00f);

        put("cobblestone",          "stone",    0.01f);
        put("stone",                "stone",    0.02f);
        put("granite",              "stone",    0.01f);
        put("diorite",              "stone",    0.01f);
        put("andesite",             "stone",    0.01f);

        put("glass",                "glass",    0.08f);
        put("glass_pane",           "glass",    0.03f);

        put("brick",                "brick",    0.08f);
        put("bricks",               "brick",    0.32f);

        put("sand",                 "sand",     0.02f);
        put("red_sand",             "sand",     0.02f);
        put("clay_ball",            "clay",     0.05f);
        put("clay",                 "clay",     0.20f);

        put("packed_ice",           "packed_ice",0.15f);
        put("blue_ice",             "packed_ice",1.35f);
        put("ice",                  "packed_ice",0.04f);

        put("deepslate",            "deepslate",0.02f);
        put("cobbled_deepslate",    "deepslate",0.02f);
        put("tuff",                 "tuff",     0.025f);

        put("ender_pearl",          "ender_pearl",0.50f);
        put("ender_eye",            "ender_pearl",0.80f);
        put("shulker_shell",        "shulker",    3.00f);
        put("chorus_fruit",         "chorus",     0.10f);
        put("popped_chorus_fruit",  "chorus",     0.12f);
        put("end_stone",            "end_stone",  0.03f);
        put("end_stone_bricks",     "end_stone",  0.04f);
        put("end_rod",              "end_rod",    0.30f);
        put("purpur_block",         "purpur",     0.15f);
        put("purpur_pillar",        "purpur",     0.15f);
        put("purpur_slab",          "purpur",     0.08f);
        put("purpur_stairs",        "purpur",     0.12f);
        put("dragon_head",          "dragon_head",11.0f);
        put("elytra",               "elytra",     25.0f);

        put("obsidian",             "obsidian",   0.15f);
        put("crying_obsidian",      "obsidian",   0.20f);
    }

    /**
     * Fallback for item families with many variants, checked in order with the first match
     * winning; returns null when nothing matches. The stained_glass_pane test must come before
     * stained_glass, because a pane path also contains stained_glass and would otherwise be valued
     * at 0.080 instead of 0.030. The potion and tipped_arrow rules use equals, so only those exact
     * paths match. Example: "red_wool" ends with "_wool" and gives husbandry at 0.080.
     */
    private static InvestEntry fuzzyMatch(String path) {
        if (path.endsWith("_wool")) return new InvestEntry("husbandry", 0.080f);
        if (path.endsWith("_concrete_powder")) return new InvestEntry("concrete", 0.050f);
        if (path.endsWith("_concrete")) return new InvestEntry("concrete", 0.060f);
        if (path.contains("terracotta")) return new InvestEntry("terracotta", 0.050f);
        if (path.contains("stained_glass_pane")) return new InvestEntry("glass", 0.030f);
        if (path.contains("stained_glass")) return new InvestEntry("glass", 0.080f);
        if (path.contains("shulker_box")) return new InvestEntry("shulker", 3.50f);
        if (path.equals("lingering_potion")) return new InvestEntry("alchemy", 1.00f);
        if (path.equals("splash_potion")) return new InvestEntry("alchemy", 0.60f);
        if (path.equals("potion")) return new InvestEntry("alchemy", 0.40f);
        if (path.equals("tipped_arrow")) return new InvestEntry("ranged", 0.20f);
        return null;
    }

    /**
     * Returns true only when the stack matches one of the three class_1802 fields and the iterable
     * from method_57397 has no elements.
     */
    private static boolean isEffectlessPotion(class_1799 stack) {
        if (!stack.method_31574(class_1802.field_8574) && !stack.method_31574(class_1802.field_8436) && !stack.method_31574(class_1802.field_8150)) {
            return false;
        }

        // class_1844.field_49274 is the fallback when the stack has no value under
        // class_9334.field_49651, so the emptiness check below still has something to read.
        class_1844 contents = stack.method_58695(class_9334.field_49651, class_1844.field_49274);
        return !contents.method_57397().iterator().hasNext();
    }

    /**
     * Returns the value of one item of stack toward stockId, or 0 when it cannot feed that stock.
     * If the exact entry exists but is for another stock, the fuzzy rule is tried and used only if
     * its stock matches too; for example, iron_ingot asked for "gold" returns 0.
     */
    public static float getItemValue(String stockId, class_1799 stack) {
        if (stack.method_7960()) return 0f;

        // Items rejected by isEffectlessPotion are worth 0 here, so the fuzzy alchemy rules never
        // price them.
        if (isEffectlessPotion(stack)) return 0f;

        // This path string is the key for EXACT_ITEMS and the input to fuzzyMatch.
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        InvestEntry exact = EXACT_ITEMS.get(path);
        if (exact != null && exact.stockId().equals(stockId)) return exact.value();
        InvestEntry fuzzy = fuzzyMatch(path);
        if (fuzzy != null && fuzzy.stockId().equals(stockId)) return fuzzy.value();
        return 0f;
    }

    /**
     * Unlike getItemValue, this does not filter by stock: it returns whichever entry applies, the
     * exact one first, then fuzzyMatch, or null when neither matches.
     */
    public static InvestEntry getEntryForItem(class_1799 stack) {
        if (stack.method_7960()) return null;

        if (isEffectlessPotion(stack)) return null;

        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        InvestEntry exact = EXACT_ITEMS.get(path);
        if (exact != null) return exact;
        return fuzzyMatch(path);
    }

    /**
     * Returns a message for the player: an error string when a check fails, in which case no items
     * are taken, or a summary of the investment.
     */
    public static String invest(class_3222 player, String stockId, int maxItems, MarketSavedData data) {
        if (maxItems <= 0) return "§cInvalid quantity.";

        // Both the saved state and the stock definition must exist, and every check runs before
        // the inventory is touched.
        MarketSavedData.StockState state = data.getStock(stockId);
        if (state == null) return "§cStock not found.";
        Commodity.StockDef def = Commodity.getStock(stockId);
        if (def == null) return "§cStock not found.";

        float currentPrice = state.currentPrice;
        // Guards the divisions by currentPrice in the value ceiling and the share sums below.
        if (currentPrice <= 0) return "§cStock price invalid.";

        float currentHoldings = PlayerPortfolio.getHoldings(player, stockId);
        // Holdings are float shares capped at 1000 per stock.
        if (currentHoldings >= 1000f) return "§cMaximum holdings reached (1000 shares).";

        int lifetimeInvested = PlayerPortfolio.getLifetimeInvested(player, stockId);
        // Example: lifetime 1000 leaves 24 items at the full bonus; lifetime 1500 leaves 0.
        int fullTierRemaining = Math.max(0, BONUS_TIER_THRESHOLD - lifetimeInvested);
        float fullBonus = getFullBonus(stockId);

        float maxShares = 1000f - currentHoldings;

        // Uses the full bonus whenever any full-tier room remains, even if part of the batch will
        // land in the reduced tier; the larger bonus gives the smaller ceiling. Example: room for
        // 10 shares at price 10 with 1.15 gives a ceiling of 100 / 1.15 ≈ 86.96 value.
        float effectiveBonus = (fullTierRemaining > 0) ? fullBonus : REDUCED_BONUS;
        float maxAcceptableValue = maxShares * currentPrice / effectiveBonus;

        class_1661 inv = player.method_31548();
        float totalValue = 0f;
        int totalConsumed = 0;
        int consumedAtFullTier = 0;

        // Main inventory and hotbar slots only
        for (int slot = 0; slot < 36 && totalConsumed < maxItems; slot++) {
            // Each slot is handled on its own, and slots whose items give no value for this stock
            // are skipped.
            class_1799 stack = inv.method_5438(slot);
            if (stack.method_7960()) continue;

            float itemValue = getItemValue(stockId, stack);
            if (itemValue <= 0) continue;

            // Takes the whole stack unless the remaining maxItems allowance is smaller.
            int canTake = Math.min(stack.method_7947(), maxItems - totalConsumed);

            // When taking the whole amount would pass the ceiling, this takes just enough items to
            // reach it. ceil rounds up, so the last item can carry the total slightly past.
            // Example: ceiling 86.96, total 80, iron_block at 2.25 gives 6.96 / 2.25 ≈ 3.09, so 4
            // items and a total of 89. A result of 0 means the ceiling is already reached and ends
            // the scan.
            if (totalValue + canTake * itemValue > maxAcceptableValue) {
                canTake = (int) Math.ceil((maxAcceptableValue - totalValue) / itemValue);
                canTake = Math.max(0, Math.min(canTake, stack.method_7947()));
                if (canTake <= 0) break;
            }

            totalValue += canTake * itemValue;
            totalConsumed += canTake;

            // Items leave the inventory during the scan, before any shares are computed. A full
            // take sets the slot to class_1799.field_8037; a partial take calls method_7934 with
            // canTake.
            if (canTake >= stack.method_7947()) {
                inv.method_5447(slot, class_1799.field_8037);
            } else {
                stack.method_7934(canTake);
            }
        }

        // Returns before any portfolio or market write, so a scan with no matches records nothing.
        if (totalConsumed == 0) {
            return "§cNo matching items found in your inventory.";
        }

        // The first fullTierRemaining items of this batch get the full bonus and the rest the
        // reduced one. Example: 24 remaining and 50 consumed give 24 full and 26 reduced.
        int fullTierItems = Math.min(totalConsumed, fullTierRemaining);
        int reducedTierItems = totalConsumed - fullTierItems;

        // Value is split by count using the average, so the slot order of mixed items does not
        // change the result.
        float avgItemValue = totalValue / totalConsumed;
        float fullTierValue = fullTierItems * avgItemValue;
        float reducedTierValue = reducedTierItems * avgItemValue;

        // Example: average 0.25, price 2, bonus 1.15: full 24 × 0.25 × 1.15 / 2 = 3.45, reduced 26
        // × 0.25 × 1.05 / 2 = 3.4125, total 6.8625.
        float fullShares = fullTierValue * fullBonus / currentPrice;
        float reducedShares = reducedTierValue * REDUCED_BONUS / currentPrice;
        float sharesEarned = fullShares + reducedShares;
        // Keeps holdings at or below 1000 even when the ceil rounding took slightly more value.
        sharesEarned = Math.min(sharesEarned, maxShares);

        // Receives the holdings from before this trade, so it must run before setHoldings replaces
        // them.
        PlayerPortfolio.recordBasisPublic(player, stockId, currentHoldings, sharesEarned, currentPrice);
        PlayerPortfolio.setHoldings(player, stockId, currentHoldings + sharesEarned);
        PlayerPortfolio.recordBuyPublic(player, stockId, currentPrice);
        PlayerPortfolio.markTrade(player, stockId);
        // Adds items, not value, so progress toward the tier threshold is the same for cheap and
        // costly items.
        PlayerPortfolio.addLifetimeInvested(player, stockId, totalConsumed);

        float weight = Commodity.getSignalWeight(stockId);
        // The signal grows with the item count, not the value: 50 items with weight 2 give a raw
        // 50.
        float rawSignal = totalConsumed * SUPPLY_SIGNAL_MULT * weight;
        // SupplyTracker.capSignal gets the player's method_5667 value and returns the allowed
        // part; supply is added only when that part is positive.
        float allowed = SupplyTracker.capSignal(player.method_5667(), stockId, rawSignal);
        if (allowed > 0f) {
            data.addSupply(stockId, allowed);
        }
        // Called whether or not supply changed, after the portfolio writes above.
        data.method_80();

        String stockName = def.displayName;

        // Picks one of three messages by tier counts; the last branch covers batches lying
        // entirely past the threshold. The percentage comes from the bonus: copper's 1.20 gives
        // round(0.20 × 100) = 20.
        if (fullTierItems > 0 && reducedTierItems == 0) {
            int bonusPct = Math.round((fullBonus - 1f) * 100);
            return String.format("§a✔ Invested %d items → %.1f %s shares (%d%% bonus)",
                totalConsumed, sharesEarned, stockName, bonusPct);
        } else if (fullTierItems > 0 && reducedTierItems > 0) {
            int fullPct = Math.round((fullBonus - 1f) * 100);
            return String.format("§a✔ Invested %d items → %.1f %s shares (%d at %d%%, %d at 5%%)",
                totalConsumed, sharesEarned, stockName,
                fullTierItems, fullPct, reducedTierItems);
        } else {
            return String.format("§a✔ Invested %d items → %.1f %s shares (5%% bonus tier)",
                totalConsumed, sharesEarned, stockName);
        }
    }
}
