package com.telraria.market;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

// Supply/Demand Economic Price Engine.
// Per market tick: change = supply/demand pressure * volatility * basePrice
//          + event modifiers + mean reversion + momentum + noise + growth
public class PriceEngine {
    /**
     * Unseeded and shared by live ticks, simulations and coin rolls, so results cannot be replayed
     * from a seed.
     */
    private static final Random RNG = new Random();

    // Price engine constants
    private static final float MEAN_REVERSION_RATE = 0.02f;
    /**
     * With no new moves, momentum fades as 0.88^n: after 10 market ticks about 28% of it is left.
     */
    private static final float MOMENTUM_DECAY = 0.88f;

    /**
     * Momentum is clamped to [-1, 1], so this push is at most 4% of base price per tick.
     */
    private static final float MOMENTUM_INFLUENCE = 0.04f;
    /**
     * The noise factor lies in [-0.48, 0.52), so noise stays within about 0.4% of base price per
     * tick.
     */
    private static final float NPC_NOISE_SCALE = 0.008f;
    /**
     * Demand pressure lies in [-1, 1], so the supply/demand term moves at most 15% of base price
     * per tick.
     */
    private static final float VOLATILITY = 0.15f;
    /**
     * Example: base price 50 gives a ceiling of 400.
     */
    private static final float PRICE_CEILING_MULT = 8.0f;
    /**
     * An absolute floor that does not scale with base price.
     */
    private static final float PRICE_FLOOR = 1.0f;

    // NPC adaptive participation tuning.
    private static final float NPC_BASE_VOLUME = 50.0f;
    /**
     * New events are only rolled while fewer than this many are active.
     */
    private static final int MAX_ACTIVE_EVENTS = 5;
    // Gentle continuous growth drift per market tick.
    private static final float GROWTH_RATE = 0.0015f;

    // Upside momentum inertia: positive moves build 65% of their value into future momentum,
    // downward moves only 35%.
    private static final float MOMENTUM_UP_WEIGHT = 0.65f;
    /**
     * A 5-point rise on base 100 adds 0.05 * 0.65 = 0.0325 momentum; the same fall adds only
     * -0.0175.
     */
    private static final float MOMENTUM_DOWN_WEIGHT = 0.35f;

    // Called every server tick.

    public static void onServerTick(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        MarketSavedData data = MarketSavedData.get(overworld);

        // Until activation, nothing advances, not even the tick counter or coin rolls.
        if (!data.isMarketActivated()) return;

        // Check every 20 ticks whether crypto prices need their daily roll.
        if (overworld.method_8510() % 20 == 0) {
            // Roll days that were skipped are caught up inside rollCoinsDaily, so checking every
            // 20 ticks loses none of them.
            rollCoinsDaily(data, overworld);
        }

        int ticksSinceMarketTick = data.getGameTicksSinceMarketTick() + 1;
        data.setGameTicksSinceMarketTick(ticksSinceMarketTick);
        data.method_80();

        // The counter restarts at 0 after each market tick, so ticks fire every
        // getMarketTickInterval() game ticks.
        if (ticksSinceMarketTick >= data.getMarketTickInterval()) {
            // false turns on broadcasts and dividends.
            executeMarketTick(data, server.method_3760().method_14571(), false);
            data.setGameTicksSinceMarketTick(0);
            data.incrementMarketTick();
            data.method_80();
        }
    }

    // ── Execute one market tick ───────────────────────────────
    public static void executeMarketTick(MarketSavedData data,
                                          List<class_3222> players,
                                          boolean isSimulation) {
        // Scale NPC volume down as more players join.
        int playerCount = Math.max(players.size(), 1);
        // Example: 4 players give 50 / 2 = 25. With no players online the full volume of 50 is
        // used.
        float npcVolume = NPC_BASE_VOLUME / (float) Math.sqrt(playerCount);

        // ── 1. Update each stock price ────────────────────────
        for (Map.Entry<String, MarketSavedData.StockState> entry : data.getAllStocks().entrySet()) {
            String stockId = entry.getKey();
            MarketSavedData.StockState state = entry.getValue();

            Commodity.StockDef def = Commodity.getStock(stockId);
            // A stock without a definition keeps its price, momentum and immunity, and gets no
            // history entry.
            if (def == null) continue;

            float basePrice   = def.basePrice;
            float oldPrice    = state.currentPrice;
            float supply      = state.supplyAccumulator;
            float demand      = state.demandAccumulator;

            // NPC random participation adds gentle volume.
            float npcBase      = npcVolume * (0.6f + RNG.nextFloat() * 0.4f);
            // NPC supply averages 0.98 * npcBase and demand 1.02, so with no player flow pressure
            // is about 0.02, a drift of about 0.3% of base price per tick.
            float npcSupply    = npcBase * (0.90f + RNG.nextFloat() * 0.16f);
            float npcDemand    = npcBase * (0.94f + RNG.nextFloat() * 0.16f);

            supply += npcSupply;
            demand += npcDemand;

            // Supply/demand sensitivity term.
            float totalActivity = supply + demand;
            float demandPressure = 0f; // [-1, +1]
            // Guards the division when supply plus demand is not positive.
            if (totalActivity > 0f) {
                demandPressure = (demand - supply) / totalActivity;
            }
            // Shift price up when demand exceeds supply and down when supply exceeds demand.
            float sdChange = demandPressure * VOLATILITY * basePrice;

            // Event contribution.
            float eventBonus = 0f;
            for (MarketSavedData.MarketEvent event : data.getActiveEvents()) {
                Float modifier = event.stockModifiers.get(stockId);
                if (modifier != null) {
                    // Immunity only blocks negative modifiers; positive ones still apply.
                    if (modifier < 0f && state.negativeImmunityTicks > 0) {
                        continue;
                    }
                    // A floor of 1 prevents division by zero. Example: +20 on base 100 over 10
                    // ticks adds 2 per tick.
                    int dur = Math.max(event.totalDuration, 1);
                    // Spread event price impact across its full duration.
                    eventBonus += basePrice * (modifier / 100f) / dur;
                }
            }

            // Soft mean reversion toward base price.
            float meanReversionPull = (basePrice - oldPrice) * MEAN_REVERSION_RATE;

            // Momentum contribution: momentum * influence * basePrice.
            float momentumPush = (state.momentum) * basePrice * MOMENTUM_INFLUENCE;

            // Noise adds small asymmetric random variation (slightly bullish baseline).
            // Formula: (RNG.nextFloat() - 0.48) pushes up 52% of ticks, down 48%.
            float npcNoise = (RNG.nextFloat() - 0.48f) * basePrice * NPC_NOISE_SCALE;

            // Slow continuous growth: small upward drift per tick proportional to base price.
            float growthDrift = basePrice * GROWTH_RATE;

            // Every term scales with base price except mean reversion, which scales with the gap
            // from base. Example: price 150 on base 100 gives a pull of -1.
            float totalChange = sdChange + eventBonus + meanReversionPull + momentumPush + npcNoise + growthDrift;

            float newPrice = oldPrice + totalChange;

            // Hard floor/ceiling.
            float ceiling = basePrice * PRICE_CEILING_MULT;
            // The clamp comes before the momentum update, so momentum only sees the clamped move.
            newPrice = Math.max(PRICE_FLOOR, Math.min(ceiling, newPrice));

            // Update momentum: keep most of previous trend, then blend in current price direction.
            float priceDirection = (newPrice - oldPrice) / Math.max(basePrice, 1f);
            float momentumWeight = priceDirection >= 0f ? MOMENTUM_UP_WEIGHT : MOMENTUM_DOWN_WEIGHT;
            state.momentum = state.momentum * MOMENTUM_DECAY + priceDirection * momentumWeight;
            // Keeps momentumPush within +/-4% of base price.
            state.momentum = Math.max(-1.0f, Math.min(1.0f, state.momentum));

            // Record old price in history BEFORE updating.
            state.pushHistory();
            state.currentPrice = newPrice;
            // Immunity counts down once per market tick, and only for stocks that have a
            // definition.
            if (state.negativeImmunityTicks > 0) {
                state.negativeImmunityTicks--;
            }
        }

        // Update coin candle history once per market tick.
        for (String coinId : DigitalSpec.COIN_ORDER) {
            MarketSavedData.CoinState coin = data.getOrCreateCoin(coinId);
            // Coin history is pushed every market tick, simulations included.
            if (coin != null) coin.pushHistory();
        }

        // ── 2. Update event tick expiries ─────────────────────
        Iterator<MarketSavedData.MarketEvent> eventIter = data.getActiveEvents().iterator();
        while (eventIter.hasNext()) {
            MarketSavedData.MarketEvent event = eventIter.next();
            event.ticksRemaining--;
            if (event.ticksRemaining <= 0) {
                // Event just ended: halve the affected stocks' momentum and add a kick
                // in the event's direction, scaled by the event's magnitude.
                for (Map.Entry<String, Float> mod : event.stockModifiers.entrySet()) {
                    MarketSavedData.StockState affectedState = data.getStock(mod.getKey());
                    if (affectedState != null) {
                        float magnitude = Math.abs(mod.getValue()) / 100f;
                        // Negative events leave a kick twice as large as positive ones. A
                        // magnitude of 25% or more gets the full kick. Example: -10 gives -0.2 *
                        // 0.4 = -0.08.
                        float eventDir = mod.getValue() > 0 ? 0.1f : -0.2f;
                        eventDir *= Math.min(magnitude * 4f, 1.0f);

                        affectedState.momentum = affectedState.momentum * 0.5f + eventDir;
                        affectedState.momentum = Math.max(-1.0f, Math.min(1.0f, affectedState.momentum));

                        // Post-crisis immunity: 15 market ticks before a new negative event can land.
                        if (mod.getValue() < 0f) {
                            // Overwrites any immunity still left instead of adding to it.
                            affectedState.negativeImmunityTicks = 15;
                        }
                    }
                }

                // Broadcast event end to online players.
                if (!isSimulation) {
                    for (class_3222 player : players) {
                        if (isMarketBroadcastEnabled(player)) {
                            player.method_64398(class_2561.method_43470(
                                "§6§l[Market] §7Event ended: " + event.description));
                        }
                    }
                }

                // Removal goes through the iterator because the list is being iterated.
                eventIter.remove();
            }
        }

        // ── 3. Chance to generate a new world event ───────────
        if (data.getActiveEvents().size() < MAX_ACTIVE_EVENTS && RNG.nextFloat() < 0.40f) {
            MarketSavedData.MarketEvent newEvent = WorldEventGenerator.generateRandomEvent(
                data.getActiveEvents());
            // A null result means no event this tick.
            if (newEvent != null) {
                data.getActiveEvents().add(newEvent);

                // Broadcast event to online players.
                if (!isSimulation) {
                    for (class_3222 player : players) {
                        if (isMarketBroadcastEnabled(player)) {
                            player.method_64398(class_2561.method_43470(
                                "§6§l[Market] §e" + newEvent.description));
                        }
                    }
                }
            }
        }

        // ── 4. Calculate dividends on dividend ticks ──────────
        if (!isSimulation && DividendManager.isDividendTick(data.getMarketTickCount())) {
            DividendManager.calculateDividends(data, players);

            // Notify online players of pending dividends.
            for (class_3222 player : players) {
                if (DividendManager.hasPendingDividends(player) && isMarketBroadcastEnabled(player)) {
                    List<String> pending = DividendManager.getPendingSummary(player);
                    // Shows at most four entries, followed by "..." when there are more.
                    String preview = String.join(", ", pending.subList(0, Math.min(pending.size(), 4)));
                    if (pending.size() > 4) preview += "...";
                    player.method_64398(class_2561.method_43470(
                        "§6§l[Market] §aDividends ready: §f" + preview));
                    player.method_64398(class_2561.method_43470(
                        "§6§l[Market] §7Visit a terminal to collect."));
                }
            }
        }

        // ── 5. Reset accumulators ─────────────────────────────
        data.resetAccumulators();

        // ── 6. Reset per-player signal accumulators ──────────
        SupplyTracker.resetPlayerSignals();
    }

    // ── Digital coin daily price roll ────────────────────────
    // Called every 20 ticks from onServerTick. Catches up on missed days (up to 7).
    public static void rollCoinsDaily(MarketSavedData data, class_3218 overworld) {
        // One game day is 24000 ticks.
        long gameDay = overworld.method_8532() / 24000L;
        boolean changed = false;
        for (String id : DigitalSpec.COIN_ORDER) {
            MarketSavedData.CoinState cs = data.getOrCreateCoin(id);
            if (cs == null) continue;
            // On first sight the current day is only stamped; no roll happens.
            if (cs.lastRollDay < 0) { cs.lastRollDay = gameDay; changed = true; continue; }
            long missed = gameDay - cs.lastRollDay;
            if (missed <= 0) continue;
            DigitalSpec.CoinDef def = DigitalSpec.byId(id);
            cs.dayVolume = 0;
            // At most 7 days are rolled. Example: after 10 missed days 7 rolls run, and the other
            // 3 are dropped when lastRollDay jumps to today.
            long n = Math.min(missed, 7);
            for (long k = 0; k < n; k++) {
                // Each pending day is processed in day order so clamps and rug timing are reproducible.
                long dayBeingRolled = cs.lastRollDay + k + 1L;
                // Only on days divisible by 3, with a 0.01% chance, the price is set to 0.001 in
                // place of the normal roll.
                if (dayBeingRolled % DigitalSpec.BLACK_SWAN_INTERVAL_DAYS == 0L && RNG.nextFloat() < DigitalSpec.BLACK_SWAN_CHANCE) {
                    cs.currentPrice = DigitalSpec.BLACK_SWAN_PRICE;
                } else {
                    cs.currentPrice = DigitalSpec.nextPrice(def, cs.currentPrice, RNG);
                }
            }
            cs.lastRollDay = gameDay;
            changed = true;
        }
        if (changed) data.method_80();
    }

    // ── Simulate market for testing ───────────────────────────
    public static String simulate(MarketSavedData data, int ticks,
                                   List<class_3222> players) {
        StringBuilder report = new StringBuilder();
        report.append("§6═══ Market Simulation: ").append(ticks).append(" ticks ═══\n");

        for (int i = 0; i < ticks; i++) {
            // Inject random supply/demand into all stocks.
            for (String stockId : data.getAllStocks().keySet()) {
                // Each stock gets 0-20 units each of supply and demand per simulated tick.
                float randomSupply = RNG.nextFloat() * 20f;
                float randomDemand = RNG.nextFloat() * 20f;
                data.addSupply(stockId, randomSupply);
                data.addDemand(stockId, randomDemand);
            }
            // true suppresses broadcasts and dividends, but prices, events and the tick count in
            // data still change.
            executeMarketTick(data, players, true);
            data.incrementMarketTick();
        }

        // Build report from resulting sector prices.
        for (String sectorId : Commodity.SECTOR_IDS) {
            float sectorPrice = data.getSectorPrice(sectorId);
            float sectorChange = data.getSectorPercentChange(sectorId);
            String changeColor = sectorChange >= 0 ? "§a+" : "§c";
            report.append("§e").append(sectorId).append(": §f")
                .append(String.format("%.1f", sectorPrice)).append("e ")
                .append(changeColor).append(String.format("%.1f%%", sectorChange))
                .append("\n");
        }

        report.append("§6═════════════\n");
        return report.toString();
    }

    public static boolean isMarketBroadcastEnabled(class_3222 player) {
        // The flag is read with false passed as the fallback.
        return PlayerPortfolio.persistedRoot(player).method_68566("MarketBroadcastOn", false);
    }
}
