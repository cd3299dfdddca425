/*
 * Every tenth tick of each online player, compares the use count of each offer in the player's
 * open class_1728 menu with a per-player snapshot, and treats any rise as completed trades. Each
 * rise turns the offer's two cost stacks into supply signals and its result stack into a demand
 * signal, after mapping items to stock ids through ITEM_STOCK_MAP or path patterns. Each signal is
 * capped by SupplyTracker.capSignal and stored in MarketSavedData. The static tradeSnapshots map
 * holds state between ticks and is cleared when the menu is not a class_1728 or the player logs
 * out. onServerTick must be called every server tick.
 */
package com.telraria.market;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1728;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class VillagerTradeTracker {
    /**
     * Per-player baseline of offer use counts, one entry per offer index, kept only while a
     * class_1728 menu is open.
     */
    private static final Map<UUID, int[]> tradeSnapshots = new HashMap<>();

    public static void onServerTick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            onPlayerTick(player);
        }
    }

    private static void onPlayerTick(class_3222 player) {
        // Samples only when field_6012 is a multiple of 10 (0, 10, 20, ...), so several trades
        // made between two samples arrive as one larger difference.
        if (player.field_6012 % 10 != 0) return;

        UUID uuid = player.method_5667();

        // Dropping the snapshot when no class_1728 menu is open makes the next menu start from a
        // fresh baseline, so counts from another villager's offers are never compared.
        if (!(player.field_7512 instanceof class_1728 merchantMenu)) {
            tradeSnapshots.remove(uuid);
            return;
        }

        class_1916 offers = merchantMenu.method_17438();
        // A null or empty offer list leaves any existing snapshot in place.
        if (offers == null || offers.isEmpty()) return;

        // No usable snapshot yet: record current use counts and compare on a later tick
        int[] snapshot = tradeSnapshots.get(uuid);
        // A size mismatch means the offer list changed, so the old indices no longer line up and a
        // new baseline is taken. Trades already counted in that baseline never produce signals.
        if (snapshot == null || snapshot.length != offers.size()) {
            snapshot = new int[offers.size()];
            for (int i = 0; i < offers.size(); i++) {
                snapshot[i] = offers.get(i).method_8249();
            }
            tradeSnapshots.put(uuid, snapshot);
            return;
        }

        // If the level is not a class_3218 the method returns before the snapshot is updated, so
        // the rise is still pending and is counted on a later sample.
        if (!(player.method_51469() instanceof class_3218 serverLevel)) return;
        MarketSavedData data = MarketSavedData.get(serverLevel);

        for (int i = 0; i < offers.size(); i++) {
            int currentUses = offers.get(i).method_8249();
            // A count below the snapshot is ignored and the snapshot keeps the higher value.
            if (currentUses > snapshot[i]) {
                // Example: snapshot 3 and current count 5 give timesUsed 2, and the snapshot
                // becomes 5 so the same trades are not counted again.
                int timesUsed = currentUses - snapshot[i];
                snapshot[i] = currentUses;
                processCompletedTrade(data, uuid, offers.get(i), timesUsed);
            }
        }
    }

    /**
     * Clears this tracker's snapshot and PlayerPortfolio's per-player data for the leaving player.
     */
    public static void onPlayerLogout(UUID player) {
        tradeSnapshots.remove(player);
        PlayerPortfolio.cleanupPlayer(player);
    }

    private static void processCompletedTrade(MarketSavedData data, UUID playerUUID,
            class_1914 offer, int times) {
        // Uses are capped at 10 before scaling: 4 uses give 6.0, while 25 uses give 15.0.
        float multiplier = Math.min(times, 10) * 1.5f;

        class_1799 costA = offer.method_19272();
        class_1799 costB = offer.method_8247();
        class_1799 result = offer.method_8250();

        // Null or empty stacks (method_7960) are skipped. Both cost stacks count as supply and the
        // result counts as demand.
        if (costA != null && !costA.method_7960())
            processItemAsSupply(data, playerUUID, costA, multiplier);
        if (costB != null && !costB.method_7960())
            processItemAsSupply(data, playerUUID, costB, multiplier);
        if (result != null && !result.method_7960())
            processItemAsDemand(data, playerUUID, result, multiplier);
    }

    /**
     * Signal size is multiplier times the stock's Commodity weight. SupplyTracker.capSignal may
     * cut it per player and stock, and only a positive remainder is added. The same capSignal is
     * called from processItemAsDemand, so the cap is shared by supply and demand for a stock id.
     */
    private static void processItemAsSupply(MarketSavedData data, UUID uid, class_1799 stack, float multiplier) {
        String stockId = mapItemToStock(stack);
        if (stockId != null) {
            float weight = Commodity.getSignalWeight(stockId);
            float amount = multiplier * weight;
            float allowed = SupplyTracker.capSignal(uid, stockId, amount);
            if (allowed > 0) {
                data.addSupply(stockId, allowed);
            }
        }
        // These two checks are independent of the mapping above, so a stack can give both a stock
        // signal and an "emerald" signal. With multiplier 6.0, field_8687 requests 3.0 and
        // field_8733 requests 12.0.
        if (stack.method_31574(class_1802.field_8687)) {
            float allowed = SupplyTracker.capSignal(uid, "emerald", multiplier * 0.5f);
            if (allowed > 0) data.addSupply("emerald", allowed);
        }
        if (stack.method_31574(class_1802.field_8733)) {
            float allowed = SupplyTracker.capSignal(uid, "emerald", multiplier * 2.0f);
            if (allowed > 0) data.addSupply("emerald", allowed);
        }
    }

    /**
     * Mirror of processItemAsSupply that records to addDemand instead of addSupply, with the same
     * weights, caps and "emerald" factors.
     */
    private static void processItemAsDemand(MarketSavedData data, UUID uid, class_1799 stack, float multiplier) {
        String stockId = mapItemToStock(stack);
        if (stockId != null) {
            float weight = Commodity.getSignalWeight(stockId);
            float amount = multiplier * weight;
            float allowed = SupplyTracker.capSignal(uid, stockId, amount);
            if (allowed > 0) {
                data.addDemand(stockId, allowed);
            }
        }
        if (stack.method_31574(class_1802.field_8687)) {
            float allowed = SupplyTracker.capSignal(uid, "emerald", multiplier * 0.5f);
            if (allowed > 0) data.addDemand("emerald", allowed);
        }
        if (stack.method_31574(class_1802.field_8733)) {
            float allowed = SupplyTracker.capSignal(uid, "emerald", multiplier * 2.0f);
            if (allowed > 0) data.addDemand("emerald", allowed);
        }
    }

    /**
     * Keys are registry paths without a namespace. A later map call with the same path overwrites
     * the earlier value.
     */
    private static final Map<String, String> ITEM_STOCK_MAP = new HashMap<>();

    /**
     * Registers one item path; several paths may share a stock id.
     */
    private static void map(String itemPath, String stockId) {
        ITEM_STOCK_MAP.put(itemPath, stockId);
    }

    static {
        // Runs after ITEM_STOCK_MAP is initialised because Java runs static initialisers in
        // textual order. Placing this block above that field would make map() throw a
        // NullPointerException.
        map("iron_ingot", "iron"); map("iron_block", "iron"); map("iron_nugget", "iron"); map("raw_iron", "iron");
        map("gold_ingot", "gold"); map("gold_block", "gold"); map("gold_nugget", "gold"); map("raw_gold", "gold");
        map("copper_ingot", "copper"); map("copper_block", "copper"); map("raw_copper", "copper");
        map("netherite_ingot", "netherite"); map("netherite_scrap", "netherite"); map("netherite_block", "netherite");

        map("wheat", "wheat"); map("bread", "wheat"); map("hay_block", "wheat");
        map("carrot", "carrot"); map("golden_carrot", "carrot");
        map("potato", "potato"); map("baked_potato", "potato");
        map("beetroot", "beetroot"); map("beetroot_soup", "beetroot");
        map("melon_slice", "melon"); map("melon", "melon");
        map("pumpkin", "pumpkin"); map("pumpkin_pie", "pumpkin");
        map("sugar_cane", "sugarcane"); map("sugar", "sugarcane"); map("paper", "sugarcane");
        map("cocoa_beans", "cocoa"); map("cookie", "cocoa");

        map("beef", "meat"); map("cooked_beef", "meat");
        map("porkchop", "meat"); map("cooked_porkchop", "meat");
        map("chicken", "meat"); map("cooked_chicken", "meat");
        map("mutton", "meat"); map("cooked_mutton", "meat");
        map("rabbit", "meat"); map("cooked_rabbit", "meat");

        map("red_mushroom", "mushroom"); map("brown_mushroom", "mushroom");
        map("mushroom_stew", "mushroom");

        map("honeycomb", "honey"); map("honey_bottle", "honey");
        map("honeycomb_block", "honey"); map("honey_block", "honey");

        map("leather", "husbandry"); map("rabbit_hide", "husbandry");
        map("feather", "husbandry"); map("egg", "husbandry");
        map("white_wool", "husbandry"); map("orange_wool", "husbandry"); map("magenta_wool", "husbandry");
        map("light_blue_wool", "husbandry"); map("yellow_wool", "husbandry"); map("lime_wool", "husbandry");
        map("pink_wool", "husbandry"); map("gray_wool", "husbandry"); map("light_gray_wool", "husbandry");
        map("cyan_wool", "husbandry"); map("purple_wool", "husbandry"); map("blue_wool", "husbandry");
        map("brown_wool", "husbandry"); map("green_wool", "husbandry"); map("red_wool", "husbandry");
        map("black_wool", "husbandry");

        map("cod", "fishing"); map("cooked_cod", "fishing");
        map("salmon", "fishing"); map("cooked_salmon", "fishing");
        map("tropical_fish", "fishing"); map("pufferfish", "fishing");
        map("fishing_rod", "fishing");

        map("oak_log", "oak"); map("oak_planks", "oak"); map("oak_sapling", "oak");
        map("spruce_log", "spruce"); map("spruce_planks", "spruce");
        map("birch_log", "birch"); map("birch_planks", "birch");
        map("dark_oak_log", "dark_oak"); map("dark_oak_planks", "dark_oak");
        map("jungle_log", "jungle"); map("jungle_planks", "jungle");
        map("acacia_log", "acacia"); map("acacia_planks", "acacia");
        map("mangrove_log", "mangrove"); map("mangrove_planks", "mangrove");
        map("cherry_log", "cherry"); map("cherry_planks", "cherry");
        map("bamboo", "bamboo"); map("bamboo_block", "bamboo");

        map("redstone", "redstone"); map("redstone_block", "redstone");
        map("piston", "piston"); map("sticky_piston", "piston");
        map("observer", "observer");
        map("hopper", "hopper");
        map("tnt", "tnt");
        map("sculk_sensor", "sculk"); map("sculk_catalyst", "sculk");

        map("diamond", "diamond"); map("diamond_block", "diamond");
        map("lapis_lazuli", "lapis"); map("lapis_block", "lapis");
        map("amethyst_shard", "amethyst"); map("amethyst_block", "amethyst");
        map("prismarine_shard", "prismarine"); map("prismarine_crystals", "prismarine");

        map("ender_pearl", "ender_pearl"); map("ender_eye", "ender_pearl");
        map("shulker_shell", "shulker"); map("shulker_box", "shulker");
        map("chorus_fruit", "chorus"); map("popped_chorus_fruit", "chorus"); map("chorus_flower", "chorus");
        map("end_stone", "end_stone"); map("end_stone_bricks", "end_stone");
        map("end_rod", "end_rod");
        map("purpur_block", "purpur"); map("purpur_pillar", "purpur"); map("purpur_slab", "purpur"); map("purpur_stairs", "purpur");
        map("dragon_head", "dragon_head"); map("dragon_breath", "dragon_head");
        map("elytra", "elytra"); map("phantom_membrane", "elytra");

        map("obsidian", "obsidian"); map("crying_obsidian", "obsidian");
        map("quartz", "quartz"); map("quartz_block", "quartz");
        map("blaze_rod", "blaze"); map("blaze_powder", "blaze");
        map("nether_wart", "netherwart"); map("nether_wart_block", "netherwart");
        map("glowstone_dust", "glowstone"); map("glowstone", "glowstone");
        map("crimson_stem", "crimson"); map("crimson_planks", "crimson");
        map("warped_stem", "warped"); map("warped_planks", "warped");
        map("basalt", "basalt"); map("polished_basalt", "basalt");
        map("soul_sand", "soul_sand"); map("soul_soil", "soul_sand");

        map("bow", "ranged"); map("crossbow", "ranged"); map("arrow", "ranged"); map("spectral_arrow", "ranged");
        map("shield", "defense"); map("totem_of_undying", "defense");
        map("glass_bottle", "alchemy"); map("brewing_stand", "alchemy");

        map("bone", "aftermath"); map("gunpowder", "aftermath"); map("string", "aftermath");
        map("spider_eye", "aftermath"); map("rotten_flesh", "aftermath"); map("slime_ball", "aftermath");
        map("ink_sac", "aftermath"); map("ghast_tear", "aftermath"); map("nether_star", "aftermath");

        map("stone", "stone"); map("cobblestone", "stone"); map("stone_bricks", "stone");
        map("smooth_stone", "stone");
        map("glass", "glass"); map("glass_pane", "glass");
        map("sand", "sand"); map("sandstone", "sand");
        map("clay_ball", "clay"); map("clay", "clay");
        map("brick", "brick"); map("bricks", "brick");
        map("terracotta", "terracotta");
        map("packed_ice", "packed_ice"); map("blue_ice", "packed_ice"); map("ice", "packed_ice");
        map("deepslate", "deepslate"); map("cobbled_deepslate", "deepslate"); map("deepslate_bricks", "deepslate");
        map("tuff", "tuff"); map("tuff_bricks", "tuff"); map("polished_tuff", "tuff");

        // These two paths are also grouped under "lapis" with the lapis items above.
        map("enchanted_book", "lapis"); map("experience_bottle", "lapis");
    }

    /**
     * Returns null for a null or empty stack. Otherwise it looks up the item's registry path,
     * first in ITEM_STOCK_MAP and then through the patterns below, where the first pattern that
     * matches decides.
     */
    public static String mapItemToStock(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        // Only the path is kept, so items with the same path under different namespaces map to the
        // same stock.
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();

        String direct = ITEM_STOCK_MAP.get(path);
        if (direct != null) return direct;

        // Fall back to name patterns for item families not listed explicitly
        if (path.contains("terracotta")) return "terracotta";
        // Checked after terracotta, so a path holding both words resolves to "terracotta".
        if (path.contains("concrete")) return "concrete";
        // "tinted_glass" or "red_stained_glass_pane" resolve to "glass", while "spyglass" falls
        // through.
        if (path.contains("glass") && !path.contains("spyglass")) return "glass";
        // "iron_axe" gives "melee", but "diamond_pickaxe" and "waxed_copper_block" are excluded
        // even though both contain "axe".
        if (path.contains("sword") || (path.contains("axe") && !path.contains("pickaxe") && !path.contains("waxed"))) return "melee";
        if (path.contains("_scythe")) return "melee";
        if (path.contains("helmet") || path.contains("chestplate") || path.contains("leggings") || path.contains("boots")) return "defense";
        if (path.contains("potion") || path.contains("splash_potion") || path.contains("lingering_potion")) return "alchemy";
        // Colored wool is already mapped directly, so this mainly catches carpets such as
        // "white_carpet".
        if (path.contains("_wool") || path.contains("carpet")) return "husbandry";
        if (path.contains("purpur")) return "purpur";

        // A null result skips the stock signal, but the "emerald" checks in the callers still run.
        return null;
    }
}
