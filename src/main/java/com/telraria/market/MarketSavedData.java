/*
 * Holds the market's world-level state in one object: stock prices with 30-entry histories and
 * supply/demand accumulators, coin prices, DEM deposit totals, timed events, chest-owner records
 * and tick counters. Most mutators change the in-memory maps and then call method_80. save writes
 * every part into a tag under fixed keys, and load builds a fresh instance and reads those same
 * keys back, using defaults for anything absent, so the key names in the two methods must stay in
 * step. CODEC joins load and save, TYPE bundles DATA_NAME, the no-argument constructor and CODEC,
 * and get looks TYPE up through the overworld so every dimension sees the same instance.
 */
package com.telraria.market;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

/**
 * SavedData that stores the entire market state:
 * - All stock prices and price histories
 * - Supply/demand accumulators
 * - Active market events
 * - Market tick counters
 *
 * This persists across world saves and server restarts.
 */
public class MarketSavedData extends class_18 {

    /**
     * Passed as the first argument to TYPE below, so changing it changes which stored record get
     * finds.
     */
    private static final String DATA_NAME = "market_terminal";
    /**
     * Sizes every stock and coin history array and bounds the H0..H29 keys in save and load, so
     * changing it changes the saved layout as well.
     */
    private static final int HISTORY_LENGTH = 30; // Keep last 30 market ticks of price history

    // ────────────────────────────────────────────
    // Stock state
    // ────────────────────────────────────────────
    private final Map<String, StockState> stocks = new HashMap<>();
    
    // Owner UUIDs of registered chests and barrels (Map of BlockPos string -> Owner UUID string)
    private final Map<String, String> chestOwners = new HashMap<>();

    public void registerChest(class_2338 pos, UUID owner) {
        // The key is the three values read from pos joined by commas. register, unregister, lookup
        // and the saved ChestOwners entries all use this exact string, so any format change must
        // be made in all of them together.
        chestOwners.put(pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260(), owner.toString());
        method_80();
    }

    public void unregisterChest(class_2338 pos) {
        chestOwners.remove(pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260());
        method_80();
    }

    /**
     * Returns null both when no owner is recorded for the position and when the stored string does
     * not parse as a UUID.
     */
    public UUID getChestOwner(class_2338 pos) {
        String str = chestOwners.get(pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260());
        if (str == null) return null;
        try { return UUID.fromString(str); } catch (Exception e) { return null; }
    }

    /**
     * Returns the backing map itself rather than a copy, so callers see later registrations and
     * can change the stored entries directly.
     */
    public Map<String, String> getAllChestOwners() {
        return chestOwners;
    }

    private boolean marketActivated = false;
    public boolean isMarketActivated() { return marketActivated; }
    public void setMarketActivated(boolean val) { this.marketActivated = val; this.method_80(); }

    /**
     * Mutable per-stock state. All fields are public and are changed directly by callers. History
     * index 0 is the newest entry and index 29 the oldest.
     */
    public static class StockState {
        /** Current price that the exchange shows */
        public float currentPrice;
        /** Price at each market tick - for sparkline graph */
        public float[] priceHistory;
        /** Supply accumulator */
        public float supplyAccumulator;
        /** Demand accumulator */
        public float demandAccumulator;
        /** Price momentum */
        public float momentum;
        /** Cooldown ticks before negative shocks can affect */
        public int negativeImmunityTicks;

        public StockState(float basePrice) {
            this.currentPrice = basePrice;
            this.priceHistory = new float[HISTORY_LENGTH];
            // Seed history with base price, varied by up to ±5%
            Random rng = new Random();
            for (int i = 0; i < HISTORY_LENGTH; i++) {
                // nextFloat lies in [0, 1), so the factor lies in [0.95, 1.05). For a base price
                // of 10, each seeded entry falls between 9.5 and 10.5. A new Random is created for
                // each stock, so the seeded histories differ from one run to the next.
                float variation = 1.0f + (rng.nextFloat() - 0.5f) * 0.10f;
                priceHistory[i] = basePrice * variation;
            }
            this.supplyAccumulator = 0;
            this.demandAccumulator = 0;
            this.momentum = 0;
        }

        /**
         * Falls back to a base price of 10.
         */
        public StockState() {
            this(10.0f);
        }

        /**
         * Compares the current price with the newest history entry, not the oldest. Right after
         * pushHistory the result is 0 until currentPrice moves. Example: history[0] = 10 and
         * current = 12 gives 20. A zero entry returns 0 to avoid dividing by zero.
         */
        public float getPercentChange() {
            if (priceHistory[0] == 0) return 0;
            return ((currentPrice - priceHistory[0]) / priceHistory[0]) * 100f;
        }

        /** Push current price into history, shifting old entries */
        public void pushHistory() {
            // Shifts every entry one slot toward the old end. arraycopy handles the overlapping
            // ranges as if through a temporary copy, so nothing is smeared. The oldest value at
            // index 29 is discarded, and slot 0 then takes the current price.
            System.arraycopy(priceHistory, 0, priceHistory, 1, HISTORY_LENGTH - 1);
            priceHistory[0] = currentPrice;
        }
    }

    // ── Digital coin market ──────────────────────────────────────
    public static class CoinState {
        /**
         * Per-coin state. Unlike stocks, its history starts flat at the start price with no random
         * variation.
         */
        public float currentPrice;
        public float[] priceHistory = new float[HISTORY_LENGTH];
        /** Day of the last roll */
        public long lastRollDay = -1L;
        /** In-game coins currently in circulation */
        public double circulating = 0.0;
        /** In-game coins that changed hands since last roll */
        public float dayVolume = 0.0f;

        public CoinState(float startPrice) {
            this.currentPrice = startPrice;
            Arrays.fill(priceHistory, startPrice);
        }

        public float getPercentChange() {
            if (priceHistory[0] == 0) return 0;
            return ((currentPrice - priceHistory[0]) / priceHistory[0]) * 100f;
        }

        public void pushHistory() {
            System.arraycopy(priceHistory, 0, priceHistory, 1, HISTORY_LENGTH - 1);
            priceHistory[0] = currentPrice;
        }
    }

    /**
     * Coins are created lazily through getOrCreateCoin or by load, so the map holds only coins
     * that have been touched or saved.
     */
    private final Map<String, CoinState> coins = new HashMap<>();

    // ── DEM system state ────────────────────────────────────────────────
    /** DEM reserve, never below zero. */
    private double demReserve   = 0.0;
    /** Net DEM deposited. */
    private double demNet       = 0.0;
    /** demNet value at which the last +3 % pump was fired. */
    private double demPumpHwm   = 0.0;

    public double getDemReserve()                { return demReserve; }
    /**
     * Clamps at zero. Example: a reserve of 50 with a delta of -80 becomes 0, not -30.
     */
    public void   addDemReserve(double delta)    { demReserve = Math.max(0, demReserve + delta); method_80(); }

    /**
     * Every 1000 DEM in net deposits triggers a +3 % boost to all coin prices (capped at 300).
     */
    public void onDemDeposited(double amount) {
        // demPumpHwm advances in whole steps of 1000 and only while demNet is at least 1000 above
        // it. Example: demNet 0, hwm 0, deposit 2500 gives two pumps and hwm 2000. The remaining
        // 500 carries forward toward the next pump.
        demNet += amount;
        int pumps = 0;
        while ((demNet - demPumpHwm) >= 1000.0) {
            demPumpHwm += 1000.0;
            pumps++;
        }
        // Pumps compound. A price of 100 after two pumps is 100 × 1.03 × 1.03 = 106.09, and each
        // step is clamped to DigitalSpec.PRICE_CEILING. Only coins already in the map are raised.
        for (int i = 0; i < pumps; i++) {
            for (CoinState c : coins.values()) {
                c.currentPrice = Math.min(DigitalSpec.PRICE_CEILING, c.currentPrice * 1.03f);
            }
        }
        method_80();
    }

    public void onDemWithdrawn(double amount) {
        // Withdrawals lower demNet but never demPumpHwm. Example: demNet 2500 and hwm 2000, then a
        // withdrawal of 1000 leaves 1500. The next pump needs demNet to reach 3000 again, so
        // depositing and withdrawing the same amount repeatedly cannot trigger extra pumps.
        demNet = Math.max(0, demNet - amount);
        method_80();
    }

    /**
     * Returns null for ids that DigitalSpec does not know. Otherwise it creates the coin at its
     * start price on first use and returns the same instance on later calls.
     */
    public CoinState getOrCreateCoin(String coinId) {
        DigitalSpec.CoinDef def = DigitalSpec.byId(coinId);
        if (def == null) return null;
        return coins.computeIfAbsent(coinId, k -> new CoinState(def.startPrice()));
    }

    public void setCoinPrice(String coinId, float price) {
        CoinState c = getOrCreateCoin(coinId);
        if (c != null) {
            // Clamps into [PRICE_FLOOR, PRICE_CEILING]. The coin is created first if needed, and
            // unknown ids leave everything unchanged.
            c.currentPrice = Math.max(DigitalSpec.PRICE_FLOOR, Math.min(DigitalSpec.PRICE_CEILING, price));
            method_80();
        }
    }

    // ────────────────────────────────────────────
    // Market events
    // ────────────────────────────────────────────
    public static class MarketEvent {
        /**
         * A timed event. stockModifiers maps stock ids to floats. totalDuration keeps the original
         * length while ticksRemaining counts down.
         */
        public String id;
        public String description;
        /** Stock IDs affected and their modifiers */
        public Map<String, Float> stockModifiers;
        /** Ticks remaining before this event expires */
        public int ticksRemaining;
        /** Total duration of this event */
        public int totalDuration;

        public MarketEvent(String id, String description, Map<String, Float> mods, int duration) {
            this.id = id;
            this.description = description;
            this.stockModifiers = mods;
            this.ticksRemaining = duration;
            this.totalDuration = duration;
        }
    }

    /**
     * Serialized in list order as E0, E1, and so on, so load restores the same order.
     */
    private final List<MarketEvent> activeEvents = new ArrayList<>();

    // ────────────────────────────────────────────
    // Market tick counter
    // ────────────────────────────────────────────
    private int marketTickCount = 0;
    private int gameTicksSinceMarketTick = 0;

    private int marketTickInterval = 24000; // ~20 minutes in real time

    // ────────────────────────────────────────────
    // Constructor
    // ────────────────────────────────────────────
    public MarketSavedData() {
        // Initialize all stocks at their base prices
        for (Map.Entry<String, Commodity.StockDef> entry : Commodity.getAllStocks().entrySet()) {
            // Every stock listed by Commodity starts with seeded history here. load relies on
            // this: it only overwrites entries for stocks that already exist in the map.
            stocks.put(entry.getKey(), new StockState(entry.getValue().basePrice));
        }
    }

    // ────────────────────────────────────────────
    // Stock access
    // ────────────────────────────────────────────
    public StockState getStock(String id) {
        return stocks.get(id);
    }

    public Map<String, StockState> getAllStocks() {
        return stocks;
    }

    /** Get the average price for a sector by averaging all member stocks. */
    public float getSectorPrice(String sectorId) {
        // Ids listed for the sector but missing from the map add 0 and still count in the divisor.
        // Example: A = 10, B = 20 and C missing gives 30 / 3 = 10. An empty sector returns 0.
        List<String> stockIds = Commodity.getStockIdsInSector(sectorId);
        if (stockIds.isEmpty()) return 0.0f;
        float total = 0.0f;
        for (String id : stockIds) {
            StockState state = stocks.get(id);
            if (state != null) total += state.currentPrice;
        }
        return total / stockIds.size();
    }

    /** Get the average percent change for a sector by averaging all member stocks. */
    public float getSectorPercentChange(String sectorId) {
        // Averages the per-stock percentages without weighting them by price. A 10% move on a
        // cheap stock counts as much as one on an expensive stock.
        List<String> stockIds = Commodity.getStockIdsInSector(sectorId);
        if (stockIds.isEmpty()) return 0.0f;
        float totalChange = 0.0f;
        for (String id : stockIds) {
            StockState state = stocks.get(id);
            if (state != null) totalChange += state.getPercentChange();
        }
        return totalChange / stockIds.size();
    }

    public int getMarketTickCount() {
        return marketTickCount;
    }

    public void incrementMarketTick() {
        this.marketTickCount++;
    }

    public int getGameTicksSinceMarketTick() {
        return gameTicksSinceMarketTick;
    }

    public void setGameTicksSinceMarketTick(int ticks) {
        this.gameTicksSinceMarketTick = ticks;
    }

    public int getMarketTickInterval() {
        return marketTickInterval;
    }

    public void setMarketTickInterval(int interval) {
        this.marketTickInterval = interval;
    }

    // ────────────────────────────────────────────
    // Events
    // ────────────────────────────────────────────
    public List<MarketEvent> getActiveEvents() {
        return activeEvents;
    }

    // ────────────────────────────────────────────
    // Supply/Demand modification
    // ────────────────────────────────────────────
    public void addSupply(String stockId, float amount) {
        // Unknown stock ids are ignored silently, and method_80 is called only when a stock was
        // found.
        StockState state = stocks.get(stockId);
        if (state != null) {
            state.supplyAccumulator += amount;
            method_80();
        }
    }

    public void addDemand(String stockId, float amount) {
        StockState state = stocks.get(stockId);
        if (state != null) {
            state.demandAccumulator += amount;
            method_80();
        }
    }

    /** Reset accumulators after market tick */
    public void resetAccumulators() {
        // Zeroes both accumulators for every stock at once. It does not call method_80.
        for (StockState state : stocks.values()) {
            state.supplyAccumulator = 0;
            state.demandAccumulator = 0;
        }
    }

    /** Set authoritative price (never below 1) */
    public void setPrice(String stockId, float price) {
        StockState state = stocks.get(stockId);
        if (state != null) {
            // Any price below 1, including zero or negative values, is stored as 1.
            state.currentPrice = Math.max(1.0f, price);
            method_80();
        }
    }

    // ────────────────────────────────────────────
    // NBT Serialization
    // ────────────────────────────────────────────
    public class_2487 save(class_2487 tag) {
        // Top-level counters come first. load reads them back with defaults of 0, 0, 24000 and
        // false.
        tag.method_10569("MarketTicks", marketTickCount);
        tag.method_10569("GameTicksSince", gameTicksSinceMarketTick);
        tag.method_10569("TickInterval", marketTickInterval);
        tag.method_10556("MarketActivated", marketActivated);

        class_2487 stocksTag = new class_2487();
        for (Map.Entry<String, StockState> entry : stocks.entrySet()) {
            class_2487 stockTag = new class_2487();
            StockState state = entry.getValue();
            stockTag.method_10548("Price", state.currentPrice);
            stockTag.method_10548("Supply", state.supplyAccumulator);
            stockTag.method_10548("Demand", state.demandAccumulator);
            stockTag.method_10548("Momentum", state.momentum);
            stockTag.method_10569("NegImmunity", state.negativeImmunityTicks);

            // Save history as one float entry per index (H0, H1, ...)
            for (int i = 0; i < state.priceHistory.length; i++) {
                // Each history slot is written under its own key, H0 being the newest. load reads
                // the same keys back up to HISTORY_LENGTH.
                stockTag.method_10548("H" + i, state.priceHistory[i]);
            }

            stocksTag.method_10566(entry.getKey(), stockTag);
        }
        tag.method_10566("Stocks", stocksTag);

        // Save coin state
        class_2487 coinsTag = new class_2487();
        for (Map.Entry<String, CoinState> e : coins.entrySet()) {
            class_2487 ct = new class_2487();
            // Coin keys are single letters: P price, D lastRollDay, C circulating, V dayVolume,
            // and H0..H29 for history.
            ct.method_10548("P", e.getValue().currentPrice);
            ct.method_10544("D", e.getValue().lastRollDay);
            ct.method_10549("C", e.getValue().circulating);
            ct.method_10548("V", e.getValue().dayVolume);
            for (int i = 0; i < e.getValue().priceHistory.length; i++) {
                ct.method_10548("H" + i, e.getValue().priceHistory[i]);
            }
            coinsTag.method_10566(e.getKey(), ct);
        }
        tag.method_10566("Coins", coinsTag);
        tag.method_10549("DemReserve", demReserve);
        tag.method_10549("DemNet",     demNet);
        tag.method_10549("DemPumpHwm", demPumpHwm);

        // Save events
        class_2487 eventsTag = new class_2487();
        // The count is stored alongside the entries because load iterates from 0 to Count rather
        // than scanning keys.
        eventsTag.method_10569("Count", activeEvents.size());
        for (int i = 0; i < activeEvents.size(); i++) {
            MarketEvent event = activeEvents.get(i);
            class_2487 eventTag = new class_2487();
            eventTag.method_10582("Id", event.id);
            eventTag.method_10582("Desc", event.description);
            eventTag.method_10569("Remaining", event.ticksRemaining);
            eventTag.method_10569("TotalDuration", event.totalDuration);

            // Save modifiers
            class_2487 modsTag = new class_2487();
            for (Map.Entry<String, Float> mod : event.stockModifiers.entrySet()) {
                modsTag.method_10548(mod.getKey(), mod.getValue());
            }
            eventTag.method_10566("Mods", modsTag);

            eventsTag.method_10566("E" + i, eventTag);
        }
        tag.method_10566("Events", eventsTag);
        
        // Save chest owners
        class_2487 chestsTag = new class_2487();
        int ci = 0;
        for (Map.Entry<String, String> entry : chestOwners.entrySet()) {
            // Positions and owners are stored as parallel keys P and O that share an index. Count
            // is written after the loop so it equals the number of pairs written.
            chestsTag.method_10582("P" + ci, entry.getKey());
            chestsTag.method_10582("O" + ci, entry.getValue());
            ci++;
        }
        chestsTag.method_10569("Count", ci);
        tag.method_10566("ChestOwners", chestsTag);

        return tag;
    }

    public static MarketSavedData load(class_2487 tag) {
        // Starts from a freshly constructed instance, so every known stock already has a seeded
        // state before any saved values are applied.
        MarketSavedData data = new MarketSavedData();
        data.marketTickCount = tag.method_68083("MarketTicks", 0);
        data.gameTicksSinceMarketTick = tag.method_68083("GameTicksSince", 0);
        data.marketTickInterval = tag.method_68083("TickInterval", 24000);
        data.marketActivated = tag.method_68566("MarketActivated", false);

        if (tag.method_10545("Stocks")) {
            class_2487 stocksTag = tag.method_10562("Stocks").orElse(new class_2487());
            // Iterates Commodity's current stock list, not the saved keys. Saved stocks no longer
            // listed are dropped, and listed stocks absent from the tag keep their constructor
            // values.
            for (String key : Commodity.getAllStocks().keySet()) {
                if (stocksTag.method_10545(key)) {
                    StockState state = data.stocks.get(key);
                    if (state == null) continue;

                    class_2487 stockTag = stocksTag.method_10562(key).orElse(new class_2487());
                    // A missing price keeps the constructor's base price. Missing history entries
                    // below then default to the loaded price, which gives a flat history.
                    state.currentPrice = stockTag.method_66563("Price", state.currentPrice);
                    state.supplyAccumulator = stockTag.method_66563("Supply", 0f);
                    state.demandAccumulator = stockTag.method_66563("Demand", 0f);
                    state.momentum = stockTag.method_66563("Momentum", 0f);
                    state.negativeImmunityTicks = stockTag.method_68083("NegImmunity", 0);
                    for (int i = 0; i < HISTORY_LENGTH; i++) {
                        state.priceHistory[i] = stockTag.method_66563("H" + i, state.currentPrice);
                    }
                }
            }
        }

        data.demReserve = tag.method_68563("DemReserve", 0.0);
        data.demNet     = tag.method_68563("DemNet", 0.0);
        data.demPumpHwm = tag.method_68563("DemPumpHwm", 0.0);

        class_2487 coinsIn = tag.method_10562("Coins").orElse(new class_2487());
        // Only coin ids still known to DigitalSpec are restored. Each coin starts from a new
        // CoinState, and each field falls back to its start value when its key is absent.
        for (String key : coinsIn.method_10541()) {
            DigitalSpec.CoinDef def = DigitalSpec.byId(key);
            if (def == null) continue;
            class_2487 ct = coinsIn.method_10562(key).orElse(new class_2487());
            CoinState c = new CoinState(def.startPrice());
            c.currentPrice   = ct.method_66563("P", def.startPrice());
            c.lastRollDay    = ct.method_68080("D", -1L);
            c.circulating    = ct.method_68563("C", 0.0);
            c.dayVolume      = ct.method_66563("V", 0.0f);
            for (int i = 0; i < c.priceHistory.length; i++) {
                c.priceHistory[i] = ct.method_66563("H" + i, c.currentPrice);
            }
            data.coins.put(key, c);
        }

        if (tag.method_10545("Events")) {
            class_2487 eventsTag = tag.method_10562("Events").orElse(new class_2487());
            int count = eventsTag.method_68083("Count", 0);
            for (int i = 0; i < count; i++) {
                if (eventsTag.method_10545("E" + i)) {
                    class_2487 eventTag = eventsTag.method_10562("E" + i).orElse(new class_2487());
                    String id = eventTag.method_68564("Id", "");
                    String desc = eventTag.method_68564("Desc", "");
                    int remaining = eventTag.method_68083("Remaining", 0);

                    Map<String, Float> mods = new HashMap<>();
                    if (eventTag.method_10545("Mods")) {
                        class_2487 modsTag = eventTag.method_10562("Mods").orElse(new class_2487());
                        // Only modifiers whose key is a currently known stock id are restored.
                        // Other saved modifier keys are ignored.
                        for (String modKey : Commodity.getAllStocks().keySet()) {
                            if (modsTag.method_10545(modKey)) {
                                float val = modsTag.method_66563(modKey, 0f);
                                mods.put(modKey, val);
                            }
                        }
                    }

                    // Events with an empty id or no remaining ticks are not restored.
                    // totalDuration falls back to the remaining ticks when its key is absent.
                    if (!id.isEmpty() && remaining > 0) {
                        MarketEvent event = new MarketEvent(id, desc, mods, remaining);
                        event.totalDuration = eventTag.method_68083("TotalDuration", remaining);
                        data.activeEvents.add(event);
                    }
                }
            }
        }
        
        if (tag.method_10545("ChestOwners")) {
            class_2487 chestsTag = tag.method_10562("ChestOwners").orElse(new class_2487());
            int chestCount = chestsTag.method_68083("Count", 0);
            for (int ci = 0; ci < chestCount; ci++) {
                String pos = chestsTag.method_68564("P" + ci, "");
                String owner = chestsTag.method_68564("O" + ci, "");
                // Pairs where either string is missing or empty are skipped instead of being
                // stored with a blank value.
                if (!pos.isEmpty() && !owner.isEmpty()) {
                    data.chestOwners.put(pos, owner);
                }
            }
        }

        return data;
    }

    // ────────────────────────────────────────────
    // Static accessor
    // ────────────────────────────────────────────
    public static final Codec<MarketSavedData> CODEC =
        class_2487.field_25128.xmap(MarketSavedData::load, data -> data.save(new class_2487()));

    /**
     * TYPE bundles DATA_NAME, the no-argument constructor and CODEC for the lookup in get.
     */
    public static final class_10741<MarketSavedData> TYPE =
        new class_10741<>(
            DATA_NAME, MarketSavedData::new, CODEC, null);

    public static MarketSavedData get(class_3218 level) {
        // Always use the overworld for global shared data
        class_3218 overworld = level.method_8503().method_30002();
        // Every dimension resolves to the same overworld instance, so all callers share one market
        // state.
        return overworld.method_17983().method_17924(TYPE);
    }
}
