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
    private static final Map<UUID, int[]> tradeSnapshots = new HashMap<>();

    public static void onServerTick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            onPlayerTick(player);
        }
    }

    private static void onPlayerTick(class_3222 player) {
        // Does nothing unless field_6012 is a multiple of 10, so nine calls in ten return before
        // the snapshot is read or changed.
        if (player.field_6012 % 10 != 0) return;

        UUID uuid = player.method_5667();

        // Leaving the merchant menu drops the snapshot. Reopening it starts a new baseline, so
        // uses made before that first snapshot are never counted.
        if (!(player.field_7512 instanceof class_1728 merchantMenu)) {
            tradeSnapshots.remove(uuid);
            return;
        }

        class_1916 offers = merchantMenu.method_17438();
        if (offers == null || offers.isEmpty()) return;

        // No usable snapshot yet: record current use counts and compare on a later tick
        int[] snapshot = tradeSnapshots.get(uuid);
        // A size change means the offer list no longer lines up with the stored counts. The
        // snapshot is rebuilt and any uses in between go uncounted.
        if (snapshot == null || snapshot.length != offers.size()) {
            snapshot = new int[offers.size()];
            for (int i = 0; i < offers.size(); i++) {
                snapshot[i] = offers.get(i).method_8249();
            }
            tradeSnapshots.put(uuid, snapshot);
            return;
        }

        // Returns before the snapshot is updated, so an increase seen here is still counted on a
        // later call from a server level.
        if (!(player.method_51469() instanceof class_3218 serverLevel)) return;
        MarketSavedData data = MarketSavedData.get(serverLevel);

        for (int i = 0; i < offers.size(); i++) {
            int currentUses = offers.get(i).method_8249();
            // Only rises are counted. If the count drops, the snapshot keeps the higher value, and
            // nothing is counted again until uses pass it.
            if (currentUses > snapshot[i]) {
                int timesUsed = currentUses - snapshot[i];
                // The snapshot is advanced before processing, so each use is reported once.
                snapshot[i] = currentUses;
                processCompletedTrade(data, uuid, offers.get(i), timesUsed);
            }
        }
    }

    /**
     * Clears this player's baseline, so a later session starts from a fresh snapshot.
     */
    public static void onPlayerLogout(UUID player) {
        tradeSnapshots.remove(player);
        PlayerPortfolio.cleanupPlayer(player);
    }

    private static void processCompletedTrade(MarketSavedData data, UUID playerUUID,
            class_1914 offer, int times) {
        // Repeated uses are capped at 10. For example, 3 uses give 4.5 and 25 uses give 15.
        float multiplier = Math.min(times, 10) * 1.5f;

        class_1799 costA = offer.method_19272();
        class_1799 costB = offer.method_8247();
        class_1799 result = offer.method_8250();

        // Both costs count as supply and the result counts as demand, each with the same
        // multiplier.
        if (costA != null && !costA.method_7960())
            processItemAsSupply(data, playerUUID, costA, multiplier);
        if (costB != null && !costB.method_7960())
            processItemAsSupply(data, playerUUID, costB, multiplier);
        if (result != null && !result.method_7960())
            processItemAsDemand(data, playerUUID, result, multiplier);
    }

    /**
     * The mapped stock and the two item checks below act independently, so one stack can add to
     * its stock and to "emerald". Every amount is passed through SupplyTracker.capSignal for this
     * player, and only a positive allowance is added.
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
        if (stack.method_31574(class_1802.field_8687)) {
            // field_8687 adds half the multiplier and field_8733 adds twice it. Both go to
            // "emerald", each capped on its own.
            float allowed = SupplyTracker.capSignal(uid, "emerald", multiplier * 0.5f);
            if (allowed > 0) data.addSupply("emerald", allowed);
        }
        if (stack.method_31574(class_1802.field_8733)) {
            float allowed = SupplyTracker.capSignal(uid, "emerald", multiplier * 2.0f);
            if (allowed > 0) data.addSupply("emerald", allowed);
        }
    }

    /**
     * Mirrors processItemAsSupply, but adds demand. It uses the same capSignal budget per player
     * and stock.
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
     * Keys are registry paths without a namespace. A later m call with the same path overwrites
     * the earlier value.
     */
    private static final Map<String, String> ITEM_STOCK_MAP = new HashMap<>();

    private static void m(String itemPath, String stockId) {
        ITEM_STOCK_MAP.put(itemPath, stockId);
    }

    static {
        m("iron_ingot", "iron"); m("iron_block", "iron"); m("iron_nugget", "iron"); m("raw_iron", "iron");
        m("gold_ingot", "gold"); m("gold_block", "gold"); m("gold_nugget", "gold"); m("raw_gold", "gold");
        m("copper_ingot", "copper"); m("copper_block", "copper"); m("raw_copper", "copper");
        m("netherite_ingot", "netherite"); m("netherite_scrap", "netherite"); m("netherite_block", "netherite");

        m("wheat", "wheat"); m("bread", "wheat"); m("hay_block", "wheat");
        m("carrot", "carrot"); m("golden_carrot", "carrot");
        m("potato", "potato"); m("baked_potato", "potato");
        m("beetroot", "beetroot"); m("beetroot_soup", "beetroot");
        m("melon_slice", "melon"); m("melon", "melon");
        m("pumpkin", "pumpkin"); m("pumpkin_pie", "pumpkin");
        m("sugar_cane", "sugarcane"); m("sugar", "sugarcane"); m("paper", "sugarcane");
        m("cocoa_beans", "cocoa"); m("cookie", "cocoa");

        m("beef", "meat"); m("cooked_beef", "meat");
        m("porkchop", "meat"); m("cooked_porkchop", "meat");
        m("chicken", "meat"); m("cooked_chicken", "meat");
        m("mutton", "meat"); m("cooked_mutton", "meat");
        m("rabbit", "meat"); m("cooked_rabbit", "meat");

        m("red_mushroom", "mushroom"); m("brown_mushroom", "mushroom");
        m("mushroom_stew", "mushroom");

        m("honeycomb", "honey"); m("honey_bottle", "honey");
        m("honeycomb_block", "honey"); m("honey_block", "honey");

        m("leather", "husbandry"); m("rabbit_hide", "husbandry");
        m("feather", "husbandry"); m("egg", "husbandry");
        m("white_wool", "husbandry"); m("orange_wool", "husbandry"); m("magenta_wool", "husbandry");
        m("light_blue_wool", "husbandry"); m("yellow_wool", "husbandry"); m("lime_wool", "husbandry");
        m("pink_wool", "husbandry"); m("gray_wool", "husbandry"); m("light_gray_wool", "husbandry");
        m("cyan_wool", "husbandry"); m("purple_wool", "husbandry"); m("blue_wool", "husbandry");
        m("brown_wool", "husbandry"); m("green_wool", "husbandry"); m("red_wool", "husbandry");
        m("black_wool", "husbandry");

        m("cod", "fishing"); m("cooked_cod", "fishing");
        m("salmon", "fishing"); m("cooked_salmon", "fishing");
        m("tropical_fish", "fishing"); m("pufferfish", "fishing");
        m("fishing_rod", "fishing");

        m("oak_log", "oak"); m("oak_planks", "oak"); m("oak_sapling", "oak");
        m("spruce_log", "spruce"); m("spruce_planks", "spruce");
        m("birch_log", "birch"); m("birch_planks", "birch");
        m("dark_oak_log", "dark_oak"); m("dark_oak_planks", "dark_oak");
        m("jungle_log", "jungle"); m("jungle_planks", "jungle");
        m("acacia_log", "acacia"); m("acacia_planks", "acacia");
        m("mangrove_log", "mangrove"); m("mangrove_planks", "mangrove");
        m("cherry_log", "cherry"); m("cherry_planks", "cherry");
        m("bamboo", "bamboo"); m("bamboo_block", "bamboo");

        m("redstone", "redstone"); m("redstone_block", "redstone");
        m("piston", "piston"); m("sticky_piston", "piston");
        m("observer", "observer");
        m("hopper", "hopper");
        m("tnt", "tnt");
        m("sculk_sensor", "sculk"); m("sculk_catalyst", "sculk");

        m("diamond", "diamond"); m("diamond_block", "diamond");
        m("lapis_lazuli", "lapis"); m("lapis_block", "lapis");
        m("amethyst_shard", "amethyst"); m("amethyst_block", "amethyst");
        m("prismarine_shard", "prismarine"); m("prismarine_crystals", "prismarine");

        m("ender_pearl", "ender_pearl"); m("ender_eye", "ender_pearl");
        m("shulker_shell", "shulker"); m("shulker_box", "shulker");
        m("chorus_fruit", "chorus"); m("popped_chorus_fruit", "chorus"); m("chorus_flower", "chorus");
        m("end_stone", "end_stone"); m("end_stone_bricks", "end_stone");
        m("end_rod", "end_rod");
        m("purpur_block", "purpur"); m("purpur_pillar", "purpur"); m("purpur_slab", "purpur"); m("purpur_stairs", "purpur");
        m("dragon_head", "dragon_head"); m("dragon_breath", "dragon_head");
        m("elytra", "elytra"); m("phantom_membrane", "elytra");

        m("obsidian", "obsidian"); m("crying_obsidian", "obsidian");
        m("quartz", "quartz"); m("quartz_block", "quartz");
        m("blaze_rod", "blaze"); m("blaze_powder", "blaze");
        m("nether_wart", "netherwart"); m("nether_wart_block", "netherwart");
        m("glowstone_dust", "glowstone"); m("glowstone", "glowstone");
        m("crimson_stem", "crimson"); m("crimson_planks", "crimson");
        m("warped_stem", "warped"); m("warped_planks", "warped");
        m("basalt", "basalt"); m("polished_basalt", "basalt");
        m("soul_sand", "soul_sand"); m("soul_soil", "soul_sand");

        m("bow", "ranged"); m("crossbow", "ranged"); m("arrow", "ranged"); m("spectral_arrow", "ranged");
        m("shield", "defense"); m("totem_of_undying", "defense");
        m("glass_bottle", "alchemy"); m("brewing_stand", "alchemy");

        m("bone", "aftermath"); m("gunpowder", "aftermath"); m("string", "aftermath");
        m("spider_eye", "aftermath"); m("rotten_flesh", "aftermath"); m("slime_ball", "aftermath");
        m("ink_sac", "aftermath"); m("ghast_tear", "aftermath"); m("nether_star", "aftermath");

        m("stone", "stone"); m("cobblestone", "stone"); m("stone_bricks", "stone");
        m("smooth_stone", "stone");
        m("glass", "glass"); m("glass_pane", "glass");
        m("sand", "sand"); m("sandstone", "sand");
        m("clay_ball", "clay"); m("clay", "clay");
        m("brick", "brick"); m("bricks", "brick");
        m("terracotta", "terracotta");
        m("packed_ice", "packed_ice"); m("blue_ice", "packed_ice"); m("ice", "packed_ice");
        m("deepslate", "deepslate"); m("cobbled_deepslate", "deepslate"); m("deepslate_bricks", "deepslate");
        m("tuff", "tuff"); m("tuff_bricks", "tuff"); m("polished_tuff", "tuff");

        m("enchanted_book", "lapis"); m("experience_bottle", "lapis");
    }

    /**
     * The exact map is checked first, then the name patterns in order; the first match wins.
     * Returns null for empty stacks and unmatched items, and callers then add no stock signal.
     */
    public static String mapItemToStock(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        // Only the path is used, so items from any namespace with a matching path map the same
        // way.
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();

        String direct = ITEM_STOCK_MAP.get(path);
        if (direct != null) return direct;

        // Fall back to name patterns for item families not listed explicitly
        if (path.contains("terracotta")) return "terracotta";
        if (path.contains("concrete")) return "concrete";
        if (path.contains("glass") && !path.contains("spyglass")) return "glass";
        // The exclusions stop "pickaxe" and "waxed_*" paths from matching "axe". A path containing
        // "sword" still maps to melee regardless.
        if (path.contains("sword") || (path.contains("axe") && !path.contains("pickaxe") && !path.contains("waxed"))) return "melee";
        if (path.contains("_scythe")) return "melee";
        if (path.contains("helmet") || path.contains("chestplate") || path.contains("leggings") || path.contains("boots")) return "defense";
        if (path.contains("potion") || path.contains("splash_potion") || path.contains("lingering_potion")) return "alchemy";
        if (path.contains("_wool") || path.contains("carpet")) return "husbandry";
        if (path.contains("purpur")) return "purpur";

        return null;
    }
}
