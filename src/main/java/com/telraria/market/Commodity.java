/*
 * Holds a fixed catalogue of market stocks, filled once in a static block through reg, which
 * stores each StockDef by id and appends the id to its sector's list. Both maps are
 * LinkedHashMaps, so iteration follows registration order. Lookups return a copy of the id set, an
 * unmodifiable view of the definitions, or the stored per-sector list. Unknown ids fall back to
 * null, an empty list, the id itself, or a signal weight of 1.0.
 */
package com.telraria.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Commodity {

    /**
     * SECTOR_IDS and SECTOR_NAMES are parallel arrays of nine entries, so index 2 pairs WOOD with
     * Timber; getSectorName relies on both keeping the same order and length.
     */
    public static final String[] SECTOR_IDS = {"MTAL","CROP","WOOD","POWR","GEMS","NETH","ARMS","CONS","ENDM"};
    public static final String[] SECTOR_NAMES = {"Metals","Agriculture","Timber","Power","Luxury","Nether","Combat","Construction","The End"};

    /**
     * Keyed by stock id; a second reg with the same id would replace the StockDef here while
     * SECTOR_STOCKS listed the id twice.
     */
    private static final Map<String, StockDef> STOCKS = new LinkedHashMap<>();
    /**
     * A sector gets an entry only once reg adds a stock to it, so a sector id with no stocks would
     * be absent here.
     */
    private static final Map<String, List<String>> SECTOR_STOCKS = new LinkedHashMap<>();

    /**
     * The int price is widened to the float basePrice, so 15 is stored as 15.0f.
     */
    private static void reg(String id, String sector, String name, int price, float weight) {
        STOCKS.put(id, new StockDef(id, sector, name, price, weight));
        // computeIfAbsent creates a sector's list on its first stock, so sectors need no separate
        // registration.
        SECTOR_STOCKS.computeIfAbsent(sector, k -> new ArrayList<>()).add(id);
    }

    static {
        // Metals
        reg("iron",     "MTAL", "Iron",      15,  1.0f);
        reg("gold",     "MTAL", "Gold",      25,  1.5f);
        reg("copper",   "MTAL", "Copper",    10,  0.8f);
        reg("netherite","MTAL", "Netherite", 70,  4.0f);
        // Agriculture
        reg("wheat",   "CROP", "Wheat",    8,   0.5f);
        reg("carrot",  "CROP", "Carrot",   8,   0.5f);
        reg("potato",  "CROP", "Potato",   8,   0.5f);
        reg("beetroot","CROP", "Beetroot", 6,   0.5f);
        reg("melon",   "CROP", "Melon",    10,  0.6f);
        reg("pumpkin", "CROP", "Pumpkin",  10,  0.6f);
        reg("sugarcane","CROP", "Sugarcane",7,  0.5f);
        reg("cocoa",   "CROP", "Cocoa",    12,  0.8f);
        reg("meat",    "CROP", "Meat",     14,  0.7f);
        reg("mushroom","CROP", "Mushroom", 9,   0.5f);
        reg("honey",   "CROP", "Honey",    16,  1.0f);
        reg("husbandry","CROP","Husbandry",11,  0.6f);
        reg("fishing", "CROP", "Fishing",  9,   0.5f);
        // Timber
        reg("oak",     "WOOD", "Oak",      5,  0.4f);
        reg("spruce",  "WOOD", "Spruce",   5,  0.4f);
        reg("birch",   "WOOD", "Birch",    6,  0.4f);
        reg("dark_oak","WOOD", "Dark Oak", 7,  0.5f);
        reg("jungle",  "WOOD", "Jungle",   8,  0.6f);
        reg("acacia",  "WOOD", "Acacia",   7,  0.5f);
        reg("mangrove","WOOD", "Mangrove", 9,  0.7f);
        reg("cherry",  "WOOD", "Cherry",   12, 0.8f);
        reg("bamboo",  "WOOD", "Bamboo",   4,  0.3f);
        // Power
        reg("redstone", "POWR", "Redstone", 12, 1.0f);
        reg("piston",   "POWR", "Piston",   18, 1.2f);
        reg("observer", "POWR", "Observer", 20, 1.3f);
        reg("hopper",   "POWR", "Hopper",   22, 1.5f);
        reg("tnt",      "POWR", "TNT",      15, 1.2f);
        reg("sculk",    "POWR", "Sculk",    25, 2.0f);
        // Luxury Gems
        reg("diamond",  "GEMS", "Diamond",  50, 3.0f);
        reg("emerald",  "GEMS", "Emerald",  30, 2.0f);
        reg("lapis",    "GEMS", "Lapis",    15, 1.0f);
        reg("amethyst", "GEMS", "Amethyst", 12, 0.8f);
        reg("prismarine","GEMS", "Prismarine",18,1.5f);
        // Nether Exports
        reg("quartz",  "NETH", "Quartz",  10, 0.8f);
        reg("blaze",   "NETH", "Blaze",   28, 2.5f);
        reg("netherwart","NETH","Netherwart",14,1.2f);
        reg("glowstone","NETH","Glowstone",12,0.8f);
        reg("crimson", "NETH", "Crimson", 8,  0.5f);
        reg("warped",  "NETH", "Warped",  8,  0.5f);
        reg("basalt",  "NETH", "Basalt",  6,  0.4f);
        reg("soul_sand","NETH","Soul Sand",7,  0.5f);
        // Combat Goods
        reg("melee",   "ARMS", "Melee",    20, 1.0f);
        reg("ranged",  "ARMS", "Ranged",   22, 1.0f);
        reg("defense", "ARMS", "Defense",  25, 1.2f);
        reg("alchemy", "ARMS", "Alchemy",  30, 1.5f);
        reg("aftermath","ARMS","Aftermath",  10, 0.6f);
        // Construction
        reg("stone",    "CONS", "Stone",    4,  0.3f);
        reg("glass",    "CONS", "Glass",    8,  0.5f);
        reg("concrete", "CONS", "Concrete", 10, 0.6f);
        reg("terracotta","CONS", "Terracotta",12, 0.7f);
        reg("brick",    "CONS", "Brick",    9,  0.6f);
        reg("sand",     "CONS", "Sand",     5,  0.3f);
        reg("clay",     "CONS", "Clay",     7,  0.5f);
        reg("packed_ice","CONS", "Packed Ice",8, 0.6f);
        reg("deepslate","CONS", "Deepslate",5,  0.4f);
        reg("tuff",     "CONS", "Tuff",     4,  0.3f);
        // The End
        reg("ender_pearl","ENDM", "Ender Pearl", 35, 2.5f);
        reg("shulker",   "ENDM", "Shulker Shell", 80, 4.0f);
        reg("chorus",    "ENDM", "Chorus Fruit",  15, 1.0f);
        reg("end_stone", "ENDM", "End Stone",     8,  0.5f);
        reg("end_rod",   "ENDM", "End Rod",       20, 1.5f);
        reg("purpur",    "ENDM", "Purpur",        14, 0.8f);
        reg("dragon_head","ENDM", "Dragon Head",  200,6.0f);
        reg("elytra",    "ENDM", "Elytra",        150,5.5f);
        reg("obsidian",  "ENDM", "Obsidian",      12, 0.8f);
    }

    /**
     * A new HashSet each call, so callers can change it without touching STOCKS, but it does not
     * keep registration order.
     */
    public static Set<String> allStockIds() { return new HashSet<>(STOCKS.keySet()); }
    public static StockDef getStock(String id) { return STOCKS.get(id); }
    /**
     * Writes through this view are rejected, and StockDef fields are final, so callers cannot
     * alter the catalogue through it.
     */
    public static Map<String, StockDef> getAllStocks() { return Collections.unmodifiableMap(STOCKS); }
    public static List<String> getStockIdsInSector(String sectorId) {
        // An unknown sector gives an empty immutable list; a known one gives the list held in
        // SECTOR_STOCKS itself.
        return SECTOR_STOCKS.getOrDefault(sectorId, Collections.emptyList());
    }
    public static String getSectorName(String sectorId) {
        // Linear scan of the nine ids; "NETH" matches index 5 and yields "Nether".
        for (int i = 0; i < SECTOR_IDS.length; i++) if (SECTOR_IDS[i].equals(sectorId)) return SECTOR_NAMES[i];
        // An unknown id is returned unchanged as its own name.
        return sectorId;
    }
    public static int getSectorCount() { return SECTOR_IDS.length; }
    /**
     * Counts stocks across every sector; the static block registers 69.
     */
    public static int getTotalStockCount() { return STOCKS.size(); }
    public static float getSignalWeight(String stockId) {
        StockDef def = STOCKS.get(stockId);
        // A missing id yields the neutral weight 1.0f, the same value iron has, so the result
        // alone cannot tell the two apart.
        return def != null ? def.signalWeight : 1.0f;
    }

    /**
     * All fields are final and the constructor is package-private, so definitions are created only
     * from within this package.
     */
    public static class StockDef {
        public final String id, sectorId, displayName;
        public final float basePrice, signalWeight;
        StockDef(String id, String sectorId, String displayName, float basePrice, float signalWeight) {
            this.id = id; this.sectorId = sectorId; this.displayName = displayName;
            this.basePrice = basePrice; this.signalWeight = signalWeight;
        }
    }
}
