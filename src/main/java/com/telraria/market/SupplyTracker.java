/*
 * Turns player and world events into market demand or supply signals for named stocks, weighted
 * per stock and capped per player. Every event handler except onPlayerLogout returns early unless
 * the player's level is a class_3218. Each resolves stock names from the three static block maps,
 * from entity types, or from substrings of a registry path or advancement id, then calls the
 * private signal method. That method applies Commodity.getSignalWeight, then capSignal, and
 * forwards what remains to MarketSavedData.addDemand or addSupply. Two in-memory maps keyed by
 * player UUID are shared across calls, one for cap totals and one for placement counts, and
 * neither is written to MarketSavedData.
 */
package com.telraria.market;

import com.telraria.TelraRiaCommon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2531;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3708;
import net.minecraft.class_7923;

/**
 * All state is static, so one set of maps is shared by every caller, whatever level the event
 * comes from.
 */
public class SupplyTracker {
    // Ore → Stock mapping
    private static final Map<class_2248, String> ORE_TO_STOCK = new HashMap<>();
    /**
     * Consulted only after ORE_TO_STOCK misses, so a block listed in both would resolve to its ore
     * stock.
     */
    private static final Map<class_2248, String> LOG_TO_STOCK = new HashMap<>();
    /**
     * Consulted last of the three maps; every entry here, whatever its kind, gives a base demand
     * of 1 when broken.
     */
    private static final Map<class_2248, String> CROP_TO_STOCK = new HashMap<>();

    static {
        // Ores
        ORE_TO_STOCK.put(class_2246.field_10212, "iron");
        // Several blocks share one stock name, so breaking any of them adds to the same stock's
        // demand and to the same per-player cap total.
        ORE_TO_STOCK.put(class_2246.field_29027, "iron");
        ORE_TO_STOCK.put(class_2246.field_10571, "gold");
        ORE_TO_STOCK.put(class_2246.field_29026, "gold");
        ORE_TO_STOCK.put(class_2246.field_23077, "gold");
        ORE_TO_STOCK.put(class_2246.field_27120, "copper");
        ORE_TO_STOCK.put(class_2246.field_29221, "copper");
        ORE_TO_STOCK.put(class_2246.field_10442, "diamond");
        ORE_TO_STOCK.put(class_2246.field_29029, "diamond");
        ORE_TO_STOCK.put(class_2246.field_10013, "emerald");
        ORE_TO_STOCK.put(class_2246.field_29220, "emerald");
        ORE_TO_STOCK.put(class_2246.field_10090, "lapis");
        ORE_TO_STOCK.put(class_2246.field_29028, "lapis");
        ORE_TO_STOCK.put(class_2246.field_10080, "redstone");
        ORE_TO_STOCK.put(class_2246.field_29030, "redstone");
        ORE_TO_STOCK.put(class_2246.field_10213, "quartz");
        ORE_TO_STOCK.put(class_2246.field_22109, "netherite");
        ORE_TO_STOCK.put(class_2246.field_27161, "amethyst");
        ORE_TO_STOCK.put(class_2246.field_10171, "glowstone");

        // Wood logs
        LOG_TO_STOCK.put(class_2246.field_10431, "oak");
        LOG_TO_STOCK.put(class_2246.field_10037, "spruce");
        LOG_TO_STOCK.put(class_2246.field_10511, "birch");
        LOG_TO_STOCK.put(class_2246.field_10010, "dark_oak");
        LOG_TO_STOCK.put(class_2246.field_10306, "jungle");
        LOG_TO_STOCK.put(class_2246.field_10533, "acacia");
        LOG_TO_STOCK.put(class_2246.field_37545, "mangrove");
        LOG_TO_STOCK.put(class_2246.field_42729, "cherry");
        LOG_TO_STOCK.put(class_2246.field_41072, "bamboo");
        LOG_TO_STOCK.put(class_2246.field_22118, "crimson");
        LOG_TO_STOCK.put(class_2246.field_22111, "warped");
        // Stripped logs
        LOG_TO_STOCK.put(class_2246.field_10519, "oak");
        // Stripped variants map to the same names as the plain logs, so stripping a log does not
        // change which stock is fed.
        LOG_TO_STOCK.put(class_2246.field_10436, "spruce");
        LOG_TO_STOCK.put(class_2246.field_10366, "birch");
        LOG_TO_STOCK.put(class_2246.field_10244, "dark_oak");
        LOG_TO_STOCK.put(class_2246.field_10254, "jungle");
        LOG_TO_STOCK.put(class_2246.field_10622, "acacia");
        LOG_TO_STOCK.put(class_2246.field_37548, "mangrove");
        LOG_TO_STOCK.put(class_2246.field_42732, "cherry");
        LOG_TO_STOCK.put(class_2246.field_22119, "crimson");
        LOG_TO_STOCK.put(class_2246.field_22112, "warped");

        // Crops
        CROP_TO_STOCK.put(class_2246.field_10293, "wheat");
        CROP_TO_STOCK.put(class_2246.field_10609, "carrot");
        CROP_TO_STOCK.put(class_2246.field_10247, "potato");
        CROP_TO_STOCK.put(class_2246.field_10341, "beetroot");
        CROP_TO_STOCK.put(class_2246.field_46283, "melon");
        CROP_TO_STOCK.put(class_2246.field_46282, "pumpkin");
        CROP_TO_STOCK.put(class_2246.field_10424, "sugarcane");
        CROP_TO_STOCK.put(class_2246.field_10302, "cocoa");
        CROP_TO_STOCK.put(class_2246.field_10251, "mushroom");
        CROP_TO_STOCK.put(class_2246.field_10559, "mushroom");
        CROP_TO_STOCK.put(class_2246.field_9974, "netherwart");
        CROP_TO_STOCK.put(class_2246.field_10211, "bamboo");
        CROP_TO_STOCK.put(class_2246.field_20421, "honey");
        CROP_TO_STOCK.put(class_2246.field_20422, "honey");
        CROP_TO_STOCK.put(class_2246.field_10114, "soul_sand");
        CROP_TO_STOCK.put(class_2246.field_22091, "basalt");
        CROP_TO_STOCK.put(class_2246.field_23151, "basalt");
        CROP_TO_STOCK.put(class_2246.field_10102, "sand");
        CROP_TO_STOCK.put(class_2246.field_10534, "sand");
        CROP_TO_STOCK.put(class_2246.field_10460, "clay");
        CROP_TO_STOCK.put(class_2246.field_10135, "prismarine");
        CROP_TO_STOCK.put(class_2246.field_10006, "prismarine");
        CROP_TO_STOCK.put(class_2246.field_10297, "prismarine");
    }

    // ── Anti-farming: per-player session signal cap ──────────
    // Each player can contribute at most PLAYER_SIGNAL_CAP to any one stock until the history is reset.
    private static final float PLAYER_SIGNAL_CAP = 150.0f;

    // UUID → {stockId → totalSignalSoFar}
    private static final Map<UUID, Map<String, Float>> playerSignals = new HashMap<>();

    /** Returns how much of this signal is allowed, then records it. */
    public static float capSignal(UUID playerUUID, String stockId, float amount) {
        // computeIfAbsent creates a player's inner map on first use. The totals then persist until
        // resetPlayerSignals, and onPlayerLogout does not touch them. The 150 cap applies to the
        // already weighted amount, separately for each player and stock.
        Map<String, Float> signals = playerSignals.computeIfAbsent(playerUUID, k -> new HashMap<>());
        float current = signals.getOrDefault(stockId, 0f);
        float remaining = PLAYER_SIGNAL_CAP - current;
        if (remaining <= 0) return 0f; // player already hit their cap for this stock
        // Clamps to what is left: with 140 recorded and 20 requested, remaining is 10, so 10 is
        // allowed, the total becomes 150, and every later call for that stock returns 0.
        float allowed = Math.min(amount, remaining);
        signals.put(stockId, current + allowed);
        return allowed;
    }

    /** Clears the recorded signal history of all players. */
    public static void resetPlayerSignals() {
        // This is the only place cap totals shrink; it drops every player's history at once,
        // giving each a fresh 150 per stock.
        playerSignals.clear();
    }

    // ── Apply anti-farm capping before passing to MarketSavedData ──────────
    private static void signal(MarketSavedData data, UUID playerUUID, String stockId, float baseAmount, boolean isDemand) {
        // Apply stock-specific signal weight
        float weight   = Commodity.getSignalWeight(stockId);
        // The weight multiplies the base before capping, so a base of 2 with weight 1.5 spends 3
        // of the player's 150 for that stock.
        float weighted = baseAmount * weight;
        // A null UUID skips capSignal entirely, so uncapped signals leave no trace in
        // playerSignals.
        float allowed  = playerUUID != null
                ? capSignal(playerUUID, stockId, weighted)
                : weighted;
        // Skips the MarketSavedData call when the weighted amount is zero or the player has
        // reached the cap, so such events have no market effect.
        if (allowed <= 0) return;
        if (isDemand) {
            data.addDemand(stockId, allowed);
        } else {
            data.addSupply(stockId, allowed);
        }
    }

    // Convenience overload for server-triggered events (no player, no cap)
    private static void signal(MarketSavedData data, String stockId, float baseAmount, boolean isDemand) {
        // Passes a null UUID so the amount is weighted but never counted against any player.
        signal(data, null, stockId, baseAmount, isDemand);
    }

    /** Called when a block is broken — may represent ore being mined */
    public static void onBlockBreak(class_1657 player, class_2338 pos, class_2680 state) {
        if (player == null) return;
        // This method does not read field_9236; the class_3218 pattern match alone decides whether
        // the event is processed.
        if (!(player.method_37908() instanceof class_3218 serverLevel)) return;
        class_2248 block = state.method_26204();
        MarketSavedData data = MarketSavedData.get(serverLevel);
        UUID uid = player.method_5667();

        // Unregister containers from player storage
        if (block instanceof class_2281
                || block instanceof class_3708
                || block instanceof class_2531) {
            // Unregistering does not return, so a container block still goes on through the map
            // lookups and the substring fallback below.
            data.unregisterChest(pos);
        }

        // Ore → demand
        String oreStock = ORE_TO_STOCK.get(block);
        // Each map hit returns, so a block yields at most one map-based signal and never reaches
        // the fallback. Base amounts fall from 2 for ores to 1.5 for logs to 1 for the last map.
        if (oreStock != null) {
            signal(data, uid, oreStock, 2f, true);
            return;
        }

        // Wood → demand
        String logStock = LOG_TO_STOCK.get(block);
        if (logStock != null) {
            signal(data, uid, logStock, 1.5f, true);
            return;
        }

        // Crop → demand
        String cropStock = CROP_TO_STOCK.get(block);
        if (cropStock != null) {
            signal(data, uid, cropStock, 1f, true);
            return;
        }

        // Fallback: mining-based signals using the registry path
        String blockId = class_7923.field_41175.method_10221(block).method_12832();
        // Only this first chain is exclusive; the checks after it are independent ifs, so one path
        // can feed several stocks. For example "end_stone" contains "stone", so it gives 0.5 to
        // "stone" here and another 0.5 to "end_stone" below. Deepslate paths containing "ore" are
        // kept out of the "deepslate" stock.
        if (blockId.contains("deepslate") && !blockId.contains("ore")) signal(data, uid, "deepslate", 0.5f, true);
        else if (blockId.contains("tuff")) signal(data, uid, "tuff", 0.5f, true);
        else if (blockId.contains("stone") || blockId.contains("granite") || blockId.contains("diorite") || blockId.contains("andesite")) signal(data, uid, "stone", 0.5f, true);

        // "blue_ice" does not contain "packed_ice", so the else branch is reached; both feed the
        // "packed_ice" stock, blue ice at 1.5 instead of 1.
        if (blockId.contains("packed_ice")) signal(data, uid, "packed_ice", 1f, true);
        else if (blockId.contains("blue_ice")) signal(data, uid, "packed_ice", 1.5f, true);

        if (blockId.contains("terracotta")) signal(data, uid, "terracotta", 1f, true);

        // Deep dark / sculk
        if (blockId.contains("sculk")) signal(data, uid, "sculk", 1.5f, true);

        // Obsidian farming
        if (blockId.equals("obsidian") || blockId.equals("crying_obsidian")) signal(data, uid, "obsidian", 1.5f, true);

        // End dimension blocks
        if (blockId.contains("end_stone") && !blockId.contains("purpur"))
            signal(data, uid, "end_stone", 0.5f, true);
        // Paths containing "purpur" are kept out of "end_stone" above and fed to their own stock
        // here.
        if (blockId.contains("purpur")) signal(data, uid, "purpur", 0.8f, true);
        if (blockId.contains("chorus")) signal(data, uid, "chorus", 1.5f, true);
        // equals matches only the exact path, while most checks here match any path that includes
        // the text, whatever its namespace.
        if (blockId.equals("end_rod")) signal(data, uid, "end_rod", 1.5f, true);

        // Bosses
        if (blockId.contains("dragon_head") || blockId.contains("dragon_wall_head")) {
            // The largest base in this method; at weight 1 a single break spends 30 of the 150
            // cap, so five breaks exhaust it.
            signal(data, uid, "dragon_head", 30.0f, true);
        }
    }

    /** Called when a player crafts an item — signals supply */
    public static void onItemCrafted(class_1657 player, class_1799 crafted) {
        // The stack's count is never read, so crafting one item or a full stack produces the same
        // signal.
        if (player == null || crafted == null || crafted.method_7960()) return;
        
        // Only the server records signals
        if (player.method_37908().field_9236) {
            return;
        }

        if (!(player.method_37908() instanceof class_3218 serverLevel)) return;
        MarketSavedData data = MarketSavedData.get(serverLevel);
        UUID uid = player.method_5667();

        // Registry-based ID matching using substrings for mod compatibility
        String itemId = class_7923.field_41178.method_10221(crafted.method_7909()).method_12832();

        // Branch order matters because the tests are substrings: the first matching branch wins
        // and the rest are skipped. "bowl" contains "bow", hence the exclusion below.
        if (itemId.contains("sword") || itemId.contains("scythe")) {
            // melee signal — works for any mod weapon with "sword" or scythe in the path
            signal(data, uid, "melee", 3f, false);
        } else if (itemId.contains("bow") && !itemId.contains("bowl")) {
            // A crossbow path also contains "bow", so it is handled by this branch.
            signal(data, uid, "ranged", 3f, false);
        } else if (itemId.contains("crossbow")) {
            signal(data, uid, "ranged", 3f, false);
        } else if (itemId.contains("arrow")) {
            signal(data, uid, "ranged", 1f, false);
        } else if (itemId.contains("shield")) {
            signal(data, uid, "defense", 3f, false);
        } else if (itemId.contains("leather_") && (itemId.contains("helmet") || itemId.contains("chestplate") || itemId.contains("leggings") || itemId.contains("boots"))) {
            // Leather armour is tested before the general armour branch, so it feeds "husbandry"
            // instead of "defense".
            signal(data, uid, "husbandry", 2f, false);
        } else if (itemId.contains("helmet") || itemId.contains("chestplate") || itemId.contains("leggings") || itemId.contains("boots")) {
            signal(data, uid, "defense", 2f, false);
        } else if (itemId.contains("piston")) {
            signal(data, uid, "piston", 2f, false);
        } else if (itemId.contains("observer")) {
            signal(data, uid, "observer", 2f, false);
        } else if (itemId.contains("hopper")) {
            signal(data, uid, "hopper", 2f, false);
        } else if (itemId.equals("tnt")) {
            signal(data, uid, "tnt", 2f, false);
        } else if (itemId.equals("bread")) {
            signal(data, uid, "wheat", 1.5f, false);
        } else if (itemId.equals("cake")) {
            // Two signals come from one craft, each weighted and capped separately against its own
            // stock.
            signal(data, uid, "wheat", 2f, false);
            signal(data, uid, "sugarcane", 1f, false);
        } else if (itemId.equals("cookie")) {
            signal(data, uid, "cocoa", 1.5f, false);
        } else if (itemId.equals("pumpkin_pie")) {
            signal(data, uid, "pumpkin", 1.5f, false);
        } else if (itemId.contains("brick") && !itemId.contains("nether")) {
            // Excluding "nether" keeps paths such as "nether_bricks" out of the "brick" stock.
            signal(data, uid, "brick", 1.5f, false);
        } else if (itemId.contains("glass_pane") || itemId.equals("glass")) {
            // "glass_pane" matches by substring anywhere in the path, but plain glass matches only
            // as the exact path.
            signal(data, uid, "glass", 1f, false);
        } else if (itemId.contains("concrete_powder")) {
            signal(data, uid, "concrete", 1.5f, false);
        } else if (itemId.contains("planks")) {
            // "dark_oak" is tested before "oak" because "dark_oak_planks" also contains "oak".
            // Planks whose path matches none of the names produce no signal.
            if (itemId.contains("dark_oak")) signal(data, uid, "dark_oak", 1f, false);
            else if (itemId.contains("oak")) signal(data, uid, "oak", 1f, false);
            else if (itemId.contains("spruce")) signal(data, uid, "spruce", 1f, false);
            else if (itemId.contains("birch")) signal(data, uid, "birch", 1f, false);
            else if (itemId.contains("jungle")) signal(data, uid, "jungle", 1f, false);
            else if (itemId.contains("acacia")) signal(data, uid, "acacia", 1f, false);
            else if (itemId.contains("mangrove")) signal(data, uid, "mangrove", 1f, false);
            else if (itemId.contains("cherry")) signal(data, uid, "cherry", 1f, false);
            else if (itemId.contains("bamboo")) signal(data, uid, "bamboo", 1f, false);
            else if (itemId.contains("crimson")) signal(data, uid, "crimson", 1f, false);
            else if (itemId.contains("warped")) signal(data, uid, "warped", 1f, false);
        } else if (itemId.contains("wool")) {
            signal(data, uid, "husbandry", 0.5f, false);
        } else if (itemId.contains("carpet")) {
            signal(data, uid, "husbandry", 0.3f, false);
        } else {
            // Not chained to the end-item checks below, so a path that contains "bed" and also
            // matches one of them feeds both stocks.
            if (itemId.contains("bed")) {
                signal(data, uid, "husbandry", 1f, false);
            }
            // End / Boss items
            if (itemId.equals("end_rod"))         signal(data, uid, "end_rod", 2f, false);
            else if (itemId.equals("ender_eye"))  signal(data, uid, "ender_pearl", 2f, false);
            else if (itemId.contains("shulker_box")) signal(data, uid, "shulker", 3f, false);
            else if (itemId.contains("purpur")) signal(data, uid, "purpur", 1f, false);
        }
    }


    /** Called when a player kills a mob */
    public static void onMobKill(class_1309 victim, class_1282 source) {
        // Only kills whose method_5529 result is a class_1657 count; that player's UUID is the one
        // charged against the cap.
        if (source == null || !(source.method_5529() instanceof class_1657 player)) return;
        if (player.method_37908().field_9236) return;
        if (!(player.method_37908() instanceof class_3218 serverLevel)) return;

        MarketSavedData data = MarketSavedData.get(serverLevel);
        UUID uid = player.method_5667();
        class_1299<?> type = victim.method_5864();

        // Universal: combat participation stimulates the market
        if (victim instanceof class_1588) {
            signal(data, uid, "aftermath", 1.0f, true); // aftermath demand per hostile mob killed
        }

        // Weapon-type tracking (melee vs ranged)
        String weaponId = class_7923.field_41178.method_10221(player.method_6047().method_7909()).method_12832();
        // The item comes from the killer's method_6047 at kill time; "crossbow" already contains
        // "bow". Every other item counts as melee, so each qualifying kill adds 0.5 to exactly one
        // of these two stocks.
        if (weaponId.contains("bow") || weaponId.contains("crossbow")) {
            signal(data, uid, "ranged", 0.5f, true);
        } else {
            signal(data, uid, "melee", 0.5f, true);
        }

        // The entity-type checks are independent ifs that add to the signals above. For instance,
        // a field_6076 victim that is also a class_1588 gives "aftermath" 1 + 2.5 = 3.5 base.
        if (type == class_1299.field_6099)        signal(data, uid, "blaze",       3f, true);
        if (type == class_1299.field_6091)     signal(data, uid, "ender_pearl",  2f, true);
        if (type == class_1299.field_6109)      signal(data, uid, "shulker",      4f, true);
        // At weight 1, a player can receive the 50 for "dragon_head" three times before the 150
        // cap stops it. That total is shared with dragon_head signals from block breaks.
        if (type == class_1299.field_6116) { signal(data, uid, "dragon_head", 50f, true); signal(data, uid, "elytra", 20f, true); }
        if (type == class_1299.field_6118 || type == class_1299.field_6086) signal(data, uid, "prismarine", 3f, true);
        if (type == class_1299.field_6069 || type == class_1299.field_6102) signal(data, uid, "aftermath", 1.5f, true);
        
        if (type == class_1299.field_6078) {
            signal(data, uid, "aftermath", 2f, true);
            signal(data, uid, "elytra", 1f, true);
        }
        if (type == class_1299.field_6076) signal(data, uid, "aftermath", 2.5f, true);

        // Farming husbandry
        if (type == class_1299.field_6085 || type == class_1299.field_6093 || type == class_1299.field_6132 || type == class_1299.field_6115 || type == class_1299.field_6140) {
            // The listed types all give this same pair, so the stocks cannot tell which of them
            // was killed.
            signal(data, uid, "meat", 1.5f, true);
            signal(data, uid, "husbandry", 1f, true);
        }
    }

    /** Called when a player fishes an item */
    public static void onItemFished(class_1657 player) {
        if (player == null) return;
        if (player.method_37908().field_9236) return;
        if (!(player.method_37908() instanceof class_3218 serverLevel)) return;

        // The caught item is not passed in, so every catch gives the same base of 2; at weight 1,
        // 75 catches reach the cap.
        MarketSavedData data = MarketSavedData.get(serverLevel);
        UUID uid = player.method_5667();
        // Every catch signals fishing demand
        signal(data, uid, "fishing", 2.0f, true);
    }

    /** Called when a player earns an advancement */
    public static void onAdvancement(class_1657 player, class_2960 advancementId) {
        if (player == null || advancementId == null) return;
        if (player.method_37908().field_9236) return;
        if (!(player.method_37908() instanceof class_3218 serverLevel)) return;

        MarketSavedData data = MarketSavedData.get(serverLevel);
        UUID uid = player.method_5667();
        // The full id string is matched, not only a path, so these substring checks can hit ids
        // from any namespace.
        String advId = advancementId.toString();

        // Landmark Rewards
        if (advId.contains("end/elytra") || advId.contains("skys_the_limit")) {
            signal(data, uid, "elytra", 25f, true);
        }
        // Either substring triggers both signals; an id matching both still adds them only once,
        // since they share one if.
        if (advId.contains("end/root") || advId.contains("the_end")) {
            signal(data, uid, "ender_pearl", 5f, true);
            signal(data, uid, "end_stone", 3f, true);
        }
        if (advId.contains("end/levitate")) {
            signal(data, uid, "shulker", 5f, true);
        }
    }

    /** Called when a player places a block — farming and structural signals */
    public static void onBlockPlace(class_1657 player, class_2338 pos, class_2680 placedState) {
        if (player == null || placedState == null) return;
        if (player.method_37908().field_9236) return;
        if (!(player.method_37908() instanceof class_3218 serverLevel)) return;

        // Market Activation Trigger
        if (placedState.method_27852(TelraRiaCommon.MARKET_TERMINAL)) {
            MarketSavedData data = MarketSavedData.get(serverLevel);
            // The flag is checked first, so the broadcast goes out only on the first terminal
            // placement; later terminals change nothing here.
            if (!data.isMarketActivated()) {
                data.setMarketActivated(true);
                // Broadcast to all
                for (class_3222 sp : serverLevel.method_8503().method_3760().method_14571()) {
                    // The message goes to each player in the method_14571 list at that moment;
                    // players who join later do not receive it.
                    sp.method_64398(class_2561.method_43470("§6§l[Market] §eThe Market Terminal is online! Trading has begun."));
                }
            }
        }

        // Container registration
        class_2248 placedBlock = placedState.method_26204();
        // Registration runs on every container placement, before the every-fifth filter below, so
        // it is never skipped.
        if (placedBlock instanceof class_2281
                || placedBlock instanceof class_3708
                || placedBlock instanceof class_2531) {
            MarketSavedData data = MarketSavedData.get(serverLevel);
            data.registerChest(pos, player.method_5667());
        }

        // Only every fifth placement by a player produces a signal
        int count = placementCounters.merge(player.method_5667(), 1, Integer::sum);
        // merge starts a player at 1, so placements 1 to 4 return here and the 5th, 10th and so on
        // continue. The counter spans all block kinds, so only the block placed on a multiple of
        // five decides which stock, if any, is fed. Containers and terminals advance it too.
        if (count % 5 != 0) return;

        MarketSavedData data = MarketSavedData.get(serverLevel);
        UUID uid = player.method_5667();

        String blockId = class_7923.field_41175.method_10221(placedState.method_26204()).method_12832();

        // Unlike the break fallback, this is one exclusive chain, so each fifth placement feeds at
        // most one stock, always as supply at 0.3.
        if (blockId.contains("deepslate")) {
            signal(data, uid, "deepslate", 0.3f, false);
        } else if (blockId.contains("tuff")) {
            signal(data, uid, "tuff", 0.3f, false);
        } else if (blockId.contains("stone") || blockId.contains("cobble") || blockId.contains("granite") || blockId.contains("diorite") || blockId.contains("andesite")) {
            signal(data, uid, "stone", 0.3f, false);
        } else if (blockId.contains("packed_ice") || blockId.contains("blue_ice")) {
            signal(data, uid, "packed_ice", 0.3f, false);
        } else if (blockId.contains("glass") && !blockId.contains("spyglass")) {
            signal(data, uid, "glass", 0.3f, false);
        } else if (blockId.contains("concrete")) {
            signal(data, uid, "concrete", 0.3f, false);
        } else if (blockId.contains("terracotta")) {
            signal(data, uid, "terracotta", 0.3f, false);
        } else if (blockId.contains("brick") && !blockId.contains("nether")) {
            signal(data, uid, "brick", 0.3f, false);
        } else if (blockId.contains("sand") && !blockId.contains("sandstone")) {
            signal(data, uid, "sand", 0.3f, false);
        }
    }

    /**
     * Keyed by player UUID and in memory only, so a player's five-placement cycle restarts after
     * each logout. resetPlayerSignals does not clear it.
     */
    private static final Map<UUID, Integer> placementCounters = new HashMap<>();

    /** Clear the placement counter when player logs out */
    public static void onPlayerLogout(UUID uid) {
        // Only the placement counter is removed; the player's capSignal totals stay until
        // resetPlayerSignals.
        placementCounters.remove(uid);
    }
}
