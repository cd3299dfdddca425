package com.telraria.market;

import com.telraria.platform.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_3218;

public class PlayerPortfolio {

    private static final String ROOT_KEY = "MarketPortfolio";
    /**
     * Ceiling for stock and fund keys only. setHoldings leaves coin_ keys and the DEM wallet
     * uncapped, and buy paths trim an order so holdings end at exactly this value.
     */
    private static final float MAX_SHARES_PER_STOCK = 1000.0f; // per-stock holding ceiling
    private static final float PRICE_IMPACT_FACTOR = 0.001f; // 0.1% price impact per share
    private static final float TRADE_PRICE_IMPACT = 0.05f; // global trade impact multiplier (lower = more stable)
    /**
     * The cap is a fraction of the pre-trade price. A single trade moves a price by at most 35% of
     * what it was before that trade.
     */
    private static final float MAX_PRICE_IMPACT_PCT = 0.35f; // max ±35% per transaction
    private static final long TRADE_COOLDOWN_MS = 30000; // 30 seconds

    // Per-player trade cooldown tracking: player_uuid:stock_id -> last_trade_time_ms
    private static final Map<String, Long> tradeCooldowns = new HashMap<>();

    // Prefix for the persisted per-asset average-cost basis keys (see recordBasis)
    private static final String BASIS_PREFIX = "AC_";

    // DEM digital wallet. Holdings are already a float map persisted to
    // NBT, so the DEM balance is parked there under a reserved key. 1 DEM == 1 emerald.
    private static final String DEM_KEY = "dem_wallet";
    /**
     * Lets a balance a hair below the required amount still pass. For example, 4.99995 DEM may
     * spend 5.0, and addDem then clamps the result to 0.
     */
    private static final float DEM_EPS = 0.0001f; // float tolerance for "does the player have enough"
    private static final float MIN_TRADE_DEM = 0.01f; // minimal coin trade value (0.01 DEM)

    // Owned chests are only used when within ±10 blocks of the player's terminal.
    private static final int CHEST_SCAN_RADIUS = 10;

    // Per-asset trade history (last-buy highlight + median buy/sell line)
    private static final String HISTORY_KEY = "MarketTradeHistory";
    /**
     * appendPrice keeps the 9 newest entries and then appends one, so each list holds at most 10
     * prices.
     */
    private static final int MAX_HISTORY = 10; // keep last 10 trades per side

    // ========================================================================
    //  Holdings
    // ========================================================================

    public static float getHoldings(class_1657 player, String stockId) {
        // getRoot does not create the sub-tag, so reading an unknown player or key never writes
        // anything.
        class_2487 root = getRoot(player);
        if (root.method_10545(stockId)) {
            return root.method_66563(stockId, 0f);
        }
        return 0f;
    }

    /**
     * Grant up to `amount` shares of `stockId` without payment, clamped to the
     * per-asset MAX_SHARES_PER_STOCK ceiling. No price impact, cooldown or history entry.
     */
    public static void grantShares(class_1657 player, String stockId, float amount) {
        float current = getHoldings(player, stockId);
        // Negative or oversized grants are trimmed. With 990 held, granting 20 gives 10. Granting
        // -5 gives 0 and leaves holdings unchanged.
        float granted = Math.max(0f, Math.min(MAX_SHARES_PER_STOCK, current + amount) - current);
        if (granted > 0f) {
            // treat the grant as bought AT the current price so the cost basis stays P&L-neutral
            recordBasis(player, stockId, current, granted, marketPriceOf(player, stockId));
        }
        setHoldings(player, stockId, current + granted);
    }

    /** Current market price for the SAME id namespace as holdings: coin_*, fund_*, or stock id. */
    public static float marketPriceOf(class_1657 player, String key) {
        // Prices live in server-side saved data. On any other world type every key is priced at 0.
        if (!(player.method_37908() instanceof class_3218 sl)) return 0f;
        MarketSavedData data = MarketSavedData.get(sl);
        // "coin_" and "fund_" are both 5 characters, so substring(5) leaves the bare coin or
        // sector id.
        if (key.startsWith("coin_")) {
            MarketSavedData.CoinState cs = data.getOrCreateCoin(key.substring(5));
            return cs != null ? cs.currentPrice : 0f;
        }
        if (key.startsWith("fund_")) return data.getSectorPrice(key.substring(5));
        MarketSavedData.StockState ss = data.getStock(key);
        return ss != null ? ss.currentPrice : 0f;
    }

    /** Cost-basis bookkeeping for purchases performed outside this class. */
    public static void recordBasisPublic(class_1657 player, String key, float heldBefore, float bought, float marketPrice) {
        recordBasis(player, key, heldBefore, bought, marketPrice);
    }

    /** Start the per-asset trade cooldown for a trade performed elsewhere. */
    public static void markTrade(class_1657 player, String key) {
        setCooldown(player, key);
    }

    /** Average cost per unit of the asset (0 = no basis recorded). */
    public static float getCostBasis(class_1657 player, String key) {
        return getOrCreateRoot(player).method_66563(BASIS_PREFIX + key, 0f);
    }

    /** Update the weighted average cost after buying `bought` units at `marketPrice`. */
    private static void recordBasis(class_1657 player, String key, float heldBefore, float bought, float marketPrice) {
        // A negative previous holding is treated as zero, so it cannot flip the sign of the
        // weighted average.
        float before = Math.max(0f, heldBefore);
        float total = before + bought;
        // When there is nothing held and nothing bought, the call returns early. This avoids
        // dividing by zero and leaves any stored basis as it was.
        if (total <= 0f) return;
        // Weighted average of old and new units. With 10 held at 5 and 10 bought at 7, the basis
        // is (50 + 70) / 20 = 6.
        float basis = (before * getCostBasis(player, key) + bought * marketPrice) / total;
        getOrCreateRoot(player).method_10548(BASIS_PREFIX + key, basis);
    }

    public static void setHoldings(class_1657 player, String stockId, float amount) {
        // The root is created and re-attached here, so the write below lands in the persisted tag.
        class_2487 root = getOrCreateRoot(player);
        // 1000/stock ceiling on stocks & fund shares; coins and the DEM wallet are exempt.
        float v = Math.max(0f, amount);
        // Negative amounts always clamp to 0, for every key. The 1000 cap applies to all other
        // keys, so fund_ keys are capped as well.
        if (!stockId.startsWith("coin_") && !DEM_KEY.equals(stockId)) v = Math.min(MAX_SHARES_PER_STOCK, v);
        root.method_10548(stockId, v);
    }

    // ========================================================================
    //  Per-Asset Trade Cooldown
    // ========================================================================

    private static boolean isOnCooldown(class_1657 player, String stockId) {
        // Operators bypass the per-asset trade cooldown
        if (player.method_64475(2)) return false;
        // The map is static and shared by all players, so the key combines the player's UUID and
        // the asset key. Entries are held only in memory.
        String key = player.method_5667().toString() + ":" + stockId;
        Long lastTrade = tradeCooldowns.get(key);
        if (lastTrade == null) return false;
        return System.currentTimeMillis() - lastTrade < TRADE_COOLDOWN_MS;
    }

    private static int getCooldownRemaining(class_1657 player, String stockId) {
        String key = player.method_5667().toString() + ":" + stockId;
        Long lastTrade = tradeCooldowns.get(key);
        if (lastTrade == null) return 0;
        // Seconds are truncated. With 12,400 ms left this returns 12.
        long remaining = TRADE_COOLDOWN_MS - (System.currentTimeMillis() - lastTrade);
        return remaining > 0 ? (int)(remaining / 1000) : 0;
    }

    private static void setCooldown(class_1657 player, String stockId) {
        String key = player.method_5667().toString() + ":" + stockId;
        // Operators skip the check in isOnCooldown, but their trades are still stamped here.
        tradeCooldowns.put(key, System.currentTimeMillis());
    }

    /**
     * Removes all expired trade cooldown entries, so the map does not grow
     * as players come and go.
     */
    public static void cleanupPlayer(UUID playerUUID) {
        long now = System.currentTimeMillis();
        // Scope is every player's entry, not only the given UUID's. Only entries whose 30 s window
        // has fully passed are dropped.
        tradeCooldowns.entrySet().removeIf(e -> (now - e.getValue()) >= TRADE_COOLDOWN_MS);
    }

    // ========================================================================
    //  Buy / Sell (emeralds)
    // ========================================================================

    /**
     * BUY: player pays EMERALDS (rounded up, min 1). Returns TradeResult.
     */
    public static TradeResult buyShares(class_1657 player, String stockId, float quantity, MarketSavedData marketData) {
        if (quantity <= 0) return TradeResult.fail("Invalid quantity.");

        if (isOnCooldown(player, stockId)) {
            int secs = getCooldownRemaining(player, stockId);
            return TradeResult.fail("Trade cooldown: " + secs + "s remaining.");
        }

        MarketSavedData.StockState state = marketData.getStock(stockId);
        if (state == null) return TradeResult.fail("Stock not found.");

        float current = getHoldings(player, stockId);
        // The order is trimmed to whatever still fits under the ceiling, rather than rejected. It
        // fails only when nothing fits.
        if (current + quantity > MAX_SHARES_PER_STOCK) {
            float maxBuyable = MAX_SHARES_PER_STOCK - current;
            if (maxBuyable <= 0) return TradeResult.fail("Maximum holdings reached (" + (int)MAX_SHARES_PER_STOCK + ").");
            quantity = maxBuyable;
        }

        float pricePerShare = state.currentPrice;

        // Large orders cost more per share
        float impactMultiplier = 1.0f + (quantity * PRICE_IMPACT_FACTOR);
        // Cost uses the pre-impact price times a size premium. With 50 shares at 2, the multiplier
        // is 1.05, the total is 105.0, and the charge is 105 emeralds.
        float totalCost = quantity * pricePerShare * impactMultiplier;
        int emeraldCost = (int) Math.ceil(totalCost);
        // Even a cheap order costs at least 1 emerald.
        if (emeraldCost < 1) emeraldCost = 1;

        int playerEmeralds = countEmeralds(player);
        if (playerEmeralds < emeraldCost) {
            return TradeResult.fail("Not enough emeralds. Need " + emeraldCost + ", have " + playerEmeralds + ".");
        }

        // Emeralds are taken before holdings change. countEmeralds above includes chests, so
        // removeEmeralds is able to cover the full cost.
        removeEmeralds(player, emeraldCost);
        // Basis must be recorded before setHoldings, because it weighs against the pre-trade
        // holding in `current`.
        recordBasis(player, stockId, current, quantity, pricePerShare);
        setHoldings(player, stockId, current + quantity);
        setCooldown(player, stockId);
        recordBuy(player, stockId, pricePerShare);
        float weight = Commodity.getSignalWeight(stockId);
        // Price impact: buying pushes the price UP (weighted by stock signal weight), capped at ±35% per trade
        float priceRise = quantity / 100.0f * pricePerShare * TRADE_PRICE_IMPACT * weight;
        float buyMaxImpact = pricePerShare * MAX_PRICE_IMPACT_PCT;
        priceRise = Math.min(priceRise, buyMaxImpact);
        marketData.setPrice(stockId, state.currentPrice + priceRise);
        marketData.addDemand(stockId, quantity * 0.5f * weight);
        marketData.method_80();
        return TradeResult.success(quantity, emeraldCost, state.currentPrice);
    }

    /**
     * SELL: player receives EMERALDS (rounded down, min 1). Returns TradeResult.
     */
    public static TradeResult sellShares(class_1657 player, String stockId, float quantity, MarketSavedData marketData) {
        if (quantity <= 0) return TradeResult.fail("Invalid quantity.");

        if (isOnCooldown(player, stockId)) {
            int secs = getCooldownRemaining(player, stockId);
            return TradeResult.fail("Trade cooldown: " + secs + "s remaining.");
        }

        MarketSavedData.StockState state = marketData.getStock(stockId);
        if (state == null) return TradeResult.fail("Stock not found.");

        float current = getHoldings(player, stockId);
        // Overselling is trimmed down to the full holding. It fails only when nothing is held.
        if (current < quantity) {
            if (current <= 0) return TradeResult.fail("You don't own any shares of this stock.");
            quantity = current;
        }

        float preImpactPrice = state.currentPrice;

        // Price impact: selling pushes price DOWN (weighted by stock signal weight)
        float weight = Commodity.getSignalWeight(stockId);
        // Unlike a buy, a sale is paid at the price after its own impact. With 100 shares at 10
        // and weight 1, the drop is 1 × 10 × 0.05 = 0.5, so each share pays 9.5.
        float priceDrop = quantity / 100.0f * preImpactPrice * TRADE_PRICE_IMPACT * weight;
        float dropMax = preImpactPrice * MAX_PRICE_IMPACT_PCT;
        priceDrop = Math.min(priceDrop, dropMax);
        float pricePerShare = Math.max(0, preImpactPrice - priceDrop);

        // Penalty: large sell orders get reduced proceeds (slippage)
        float impactMultiplier = 1.0f - (quantity * PRICE_IMPACT_FACTOR * 0.5f); // half the buy impact
        // The multiplier reaches its 0.5 floor at 1000 shares. With 100 shares it is 0.95, so
        // revenue is 100 × 9.5 × 0.95 = 902.5, paid as 902 emeralds.
        impactMultiplier = Math.max(0.5f, impactMultiplier); // at least 50% returned
        float totalRevenue = quantity * pricePerShare * impactMultiplier;
        int emeraldRevenue = (int) Math.floor(totalRevenue);
        // The check happens before any state changes, so a sale that is too small leaves holdings,
        // cooldown and price untouched.
        if (emeraldRevenue < 1) return TradeResult.fail("Sale too small: total value under 1 emerald. Sell more at once.");

        // Holdings are reduced before emeralds are handed out, so a sale cannot pay out for shares
        // still on the books.
        setHoldings(player, stockId, current - quantity);
        giveEmeralds(player, emeraldRevenue);
        setCooldown(player, stockId);
        recordSell(player, stockId, pricePerShare);
        marketData.setPrice(stockId, preImpactPrice - priceDrop);
        marketData.addSupply(stockId, quantity * 0.5f * weight);
        marketData.method_80();
        return TradeResult.success(quantity, emeraldRevenue, state.currentPrice);
    }

    // ========================================================================
    //  DEM wallet (digital asset; 1 DEM == 1 emerald)
    // ========================================================================

    /** Balance in FRACTIONAL DEM (1 DEM == 1 emerald). */
    public static float getDemBalance(class_1657 player) {
        return getHoldings(player, DEM_KEY);
    }

    private static void addDem(class_1657 player, float delta) {
        // The wallet never goes below 0. An overdraw clamps to zero rather than going negative.
        setHoldings(player, DEM_KEY, Math.max(0f, getDemBalance(player) + delta));
    }

    /** Take `emeralds` worth of real items and credit that many DEM to the wallet and the board reserve. */
    public static TradeResult depositDem(class_1657 player, int emeralds, MarketSavedData marketData) {
        if (emeralds <= 0) return TradeResult.fail("Invalid amount.");
        // The count includes the ×9 blocks and owned chests within range of the terminal, and
        // removeEmeralds draws from the same sources.
        int playerEm = countEmeralds(player); // emerald value incl. blocks (×9) and owned chests
        if (playerEm < emeralds) return TradeResult.fail("Not enough emeralds. Have " + playerEm + ".");
        removeEmeralds(player, emeralds);
        addDem(player, emeralds);              // wallet credit
        // Every deposited emerald backs the reserve, and withdrawDem can only pay out what this
        // reserve holds.
        marketData.addDemReserve(emeralds);    // the board's redemption pool grows by deposits
        marketData.onDemDeposited(emeralds);
        return TradeResult.success(emeralds, emeralds, 1.0f);
    }

    /** Withdraw whole DEM as real emeralds, capped by the wallet and the board reserve. */
    public static TradeResult withdrawDem(class_1657 player, int emeralds, MarketSavedData marketData) {
        if (emeralds <= 0) return TradeResult.fail("Invalid amount.");
        // Floor the wallet: only whole emeralds leave, a fractional remainder stays as DEM.
        float bal = getDemBalance(player);
        // Only whole DEM can leave the wallet. A balance of 2.99996 becomes 3 because of the
        // tolerance, and 2.5 becomes 2.
        int max = (int) Math.floor(bal + DEM_EPS);
        if (max < 1) return TradeResult.fail("Balance under 1 DEM: nothing to withdraw.");
        if (emeralds > max) emeralds = max;
        // the reserve caps withdrawals: only what was deposited can leave
        int reserve = (int) Math.floor(marketData.getDemReserve());
        if (reserve < 1) return TradeResult.fail("Board reserve is empty: withdrawals resume as players deposit.");
        if (emeralds > reserve) emeralds = reserve;
        // Wallet and reserve are debited by the same whole amount before the items are handed out.
        addDem(player, -emeralds);             // wallet debit
        marketData.addDemReserve(-emeralds);   // ...and the reserve shrinks by the same
        marketData.onDemWithdrawn(emeralds);
        giveEmeralds(player, emeralds);
        return TradeResult.success(emeralds, emeralds, 1.0f);
    }

    /** Try to spend DEM from the wallet. False if insufficient. */
    public static boolean spendDem(class_1657 player, float amount) {
        float bal = getDemBalance(player);
        // The wallet is only debited on success. A false result leaves the balance untouched.
        if (bal + DEM_EPS < amount) return false;
        addDem(player, -amount);
        return true;
    }

    // ========================================================================
    //  COIN market (DEM-denominated, SUPPLY-LIMITED, slippage)
    // ========================================================================

    /** BUY a coin with DEM. Slippage is added to the price; qty capped by remaining supply. */
    public static TradeResult buyCoin(class_1657 player, String coinId, float quantity, MarketSavedData marketData) {
        if (quantity <= 0) return TradeResult.fail("Invalid quantity.");
        String key = "coin_" + coinId;
        if (isOnCooldown(player, key)) return TradeResult.fail("Trade cooldown: " + getCooldownRemaining(player, key) + "s remaining.");
        DigitalSpec.CoinDef def = DigitalSpec.byId(coinId);
        MarketSavedData.CoinState coin = marketData.getOrCreateCoin(coinId);
        if (def == null || coin == null) return TradeResult.fail("Unknown asset.");
        // Remaining supply is computed in double. A buy larger than the remainder is cut to it,
        // and under 1e-6 left counts as exhausted.
        double available = def.maxSupply() - coin.circulating;
        if (available < 1e-6) return TradeResult.fail("Supply exhausted: all " + String.format("%,d", def.maxSupply()) + " " + def.ticker() + " are held.");
        if (quantity > available) quantity = (float) available;
        float slip = DigitalSpec.slippage(quantity, coin.dayVolume, def.maxSupply());
        // Slippage is added on top of the current price. The price itself is not moved by coin
        // trades here; only circulating supply and day volume change.
        float cost = quantity * coin.currentPrice * (1.0f + slip);
        if (cost < MIN_TRADE_DEM) return TradeResult.fail("Trade too small: under 0.01 DEM.");
        float bal = getDemBalance(player);
        if (bal + DEM_EPS < cost) return TradeResult.fail(String.format("Not enough DEM. Need %.2f, have %.2f. Convert emeralds first.", cost, bal));
        addDem(player, -cost);
        // Basis uses the price without slippage and must run before setHoldings, since it weighs
        // against the prior holding.
        recordBasis(player, key, getHoldings(player, key), quantity, coin.currentPrice);
        setHoldings(player, key, getHoldings(player, key) + quantity);
        // Circulating supply tracks units held by players. sellCoin returns them to the pool.
        coin.circulating += quantity;
        coin.dayVolume += quantity;
        setCooldown(player, key);
        recordBuy(player, key, coin.currentPrice);
        marketData.method_80();
        // The emerald figure is only the DEM cost rounded up for reporting. The wallet was charged
        // the exact fractional cost.
        return TradeResult.success(quantity, (int) Math.ceil(cost), coin.currentPrice);
    }

    /** SELL a coin for DEM. Returns supply to the pool and deducts slippage from the proceeds. */
    public static TradeResult sellCoin(class_1657 player, String coinId, float quantity, MarketSavedData marketData) {
        if (quantity <= 0) return TradeResult.fail("Invalid quantity.");
        String key = "coin_" + coinId;
        if (isOnCooldown(player, key)) return TradeResult.fail("Trade cooldown: " + getCooldownRemaining(player, key) + "s remaining.");
        MarketSavedData.CoinState coin = marketData.getOrCreateCoin(coinId);
        if (coin == null) return TradeResult.fail("Unknown asset.");
        float current = getHoldings(player, key);
        if (current < quantity) {
            if (current <= 0) return TradeResult.fail("You don't own any of this asset.");
            quantity = current;
        }
        DigitalSpec.CoinDef sDef = DigitalSpec.byId(coinId);
        // When no spec exists for the id, the sale runs with no slippage.
        float slip = sDef != null ? DigitalSpec.slippage(quantity, coin.dayVolume, sDef.maxSupply()) : 0f;
        float revenue = quantity * coin.currentPrice * (1.0f - slip);
        if (revenue < MIN_TRADE_DEM) return TradeResult.fail("Trade too small: under 0.01 DEM.");
        setHoldings(player, key, current - quantity);
        // Clamped at 0 so that circulating supply never goes negative.
        coin.circulating = Math.max(0, coin.circulating - quantity);
        coin.dayVolume += quantity;
        addDem(player, revenue);
        setCooldown(player, key);
        recordSell(player, key, coin.currentPrice);
        marketData.method_80();
        return TradeResult.success(quantity, (int) Math.floor(revenue), coin.currentPrice);
    }

    // ========================================================================
    //  FUND (market index) Buy / Sell — price = sector price
    // ========================================================================

    /**
     * BUY fund shares. Price impact applies to all stocks in the sector (spread evenly).
     * Fund price = sector price. Fund shares tracked as holdings with key "fund_SECTOR".
     */
    public static TradeResult buyFund(class_1657 player, String sectorId, float quantity, MarketSavedData marketData) {
        if (quantity <= 0) return TradeResult.fail("Invalid quantity.");

        String fundKey = "fund_" + sectorId;
        if (isOnCooldown(player, fundKey)) {
            int secs = getCooldownRemaining(player, fundKey);
            return TradeResult.fail("Trade cooldown: " + secs + "s remaining.");
        }

        List<String> stockIds = Commodity.getStockIdsInSector(sectorId);
        if (stockIds.isEmpty()) return TradeResult.fail("Sector not found.");

        float current = getHoldings(player, fundKey);
        // Same trimming as buyShares, against the same 1000 ceiling per fund key.
        if (current + quantity > MAX_SHARES_PER_STOCK) {
            float maxBuyable = MAX_SHARES_PER_STOCK - current;
            if (maxBuyable <= 0) return TradeResult.fail("Maximum fund holdings reached (" + (int)MAX_SHARES_PER_STOCK + ").");
            quantity = maxBuyable;
        }

        float sectorPrice = marketData.getSectorPrice(sectorId);
        // This check protects against selling fund shares for nothing. A fund with no positive
        // price cannot be bought.
        if (sectorPrice <= 0) return TradeResult.fail("Sector has no price data.");

        // Cost with impact (same formula as single stock)
        float impactMultiplier = 1.0f + (quantity * PRICE_IMPACT_FACTOR);
        float totalCost = quantity * sectorPrice * impactMultiplier;
        int emeraldCost = (int) Math.ceil(totalCost);
        if (emeraldCost < 1) emeraldCost = 1;

        int playerEmeralds = countEmeralds(player);
        if (playerEmeralds < emeraldCost) {
            return TradeResult.fail("Not enough emeralds. Need " + emeraldCost + ", have " + playerEmeralds + ".");
        }

        removeEmeralds(player, emeraldCost);
        recordBasis(player, fundKey, current, quantity, sectorPrice);
        setHoldings(player, fundKey, current + quantity);
        setCooldown(player, fundKey);

        // Price impact on constituent stocks, spread evenly across the sector
        float perStock = quantity / stockIds.size();
        for (String stockId : stockIds) {
            float weight = Commodity.getSignalWeight(stockId);
            float impact = perStock / 100.0f * sectorPrice * TRADE_PRICE_IMPACT * weight;
            MarketSavedData.StockState state = marketData.getStock(stockId);
            // The impact is relative to the sector price, the cap to each constituent's own
            // price, so no constituent moves more than 35%.
            float maxImp = (state != null ? state.currentPrice : sectorPrice) * MAX_PRICE_IMPACT_PCT;
            impact = Math.min(impact, maxImp);
            if (state != null) {
                // Stocks missing from market data still receive demand but keep their price.
                marketData.setPrice(stockId, state.currentPrice + impact);
            }
            marketData.addDemand(stockId, perStock * 0.5f * weight);
        }
        marketData.method_80();
        return TradeResult.success(quantity, emeraldCost, sectorPrice);
    }

    /**
     * SELL fund shares. Price impact applies to all stocks in the sector.
     */
    public static TradeResult sellFund(class_1657 player, String sectorId, float quantity, MarketSavedData marketData) {
        if (quantity <= 0) return TradeResult.fail("Invalid quantity.");

        String fundKey = "fund_" + sectorId;
        if (isOnCooldown(player, fundKey)) {
            int secs = getCooldownRemaining(player, fundKey);
            return TradeResult.fail("Trade cooldown: " + secs + "s remaining.");
        }

        List<String> stockIds = Commodity.getStockIdsInSector(sectorId);
        if (stockIds.isEmpty()) return TradeResult.fail("Sector not found.");

        float current = getHoldings(player, fundKey);
        if (current < quantity) {
            if (current <= 0) return TradeResult.fail("You don't own any " + sectorId + " fund shares.");
            quantity = current;
        }

        float sectorPrice = marketData.getSectorPrice(sectorId);
        // Each constituent takes an equal share of the sale, as in buyFund.
        float perStock = quantity / stockIds.size();

        // Impacts are computed once, at the pre-sale sector price. The same values are used both
        // for revenue and for lowering each stock afterwards.
        Map<String, Float> impacts = new HashMap<>();
        float totalImpact = 0;

        // Per-stock price impact, kept for applying after the sale
        for (String stockId : stockIds) {
            float weight = Commodity.getSignalWeight(stockId);
            float impact = perStock / 100.0f * sectorPrice * TRADE_PRICE_IMPACT * weight;
            // Capped at 35% of the constituent's own price, as in buyFund.
            MarketSavedData.StockState own = marketData.getStock(stockId);
            float maxImp = (own != null ? own.currentPrice : sectorPrice) * MAX_PRICE_IMPACT_PCT;
            impact = Math.min(impact, maxImp);
            impacts.put(stockId, impact);
            totalImpact += impact;
        }

        // Revenue based on the sector price minus the average impact, with sell slippage
        float soldPrice = Math.max(0, sectorPrice - (totalImpact / stockIds.size()));
        float impactMultiplier = 1.0f - (quantity * PRICE_IMPACT_FACTOR * 0.5f);
        impactMultiplier = Math.max(0.5f, impactMultiplier);
        float totalRevenue = quantity * soldPrice * impactMultiplier;
        int emeraldRevenue = (int) Math.floor(totalRevenue);

        // The check happens before any state change, so a fund sale that is too small leaves
        // everything untouched.
        if (emeraldRevenue < 1) return TradeResult.fail("Sale too small: total value under 1 emerald. Sell more at once.");

        setHoldings(player, fundKey, current - quantity);
        giveEmeralds(player, emeraldRevenue);
        setCooldown(player, fundKey);

        // Selling the fund pulls each constituent's price DOWN
        for (String stockId : stockIds) {
            float weight = Commodity.getSignalWeight(stockId);
            MarketSavedData.StockState state = marketData.getStock(stockId);
            if (state != null) {
                marketData.setPrice(stockId, state.currentPrice - impacts.get(stockId));
            }
            marketData.addSupply(stockId, perStock * 0.5f * weight);
        }
        marketData.method_80();
        return TradeResult.success(quantity, emeraldRevenue, sectorPrice);
    }

    /**
     * Get fund shares the player holds in a sector (stored as holdings with "fund_" prefix).
     */
    public static float getFundHoldings(class_1657 player, String sectorId) {
        return getHoldings(player, "fund_" + sectorId);
    }

    /**
     * Get total value of all fund holdings across all sectors.
     */
    public static float getTotalFundValue(class_1657 player, MarketSavedData marketData) {
        float total = 0;
        // Only sectors listed in SECTOR_IDS are counted. Fund keys for other sectors do not
        // contribute.
        for (String sectorId : Commodity.SECTOR_IDS) {
            float holdings = getFundHoldings(player, sectorId);
            if (holdings > 0) {
                total += holdings * marketData.getSectorPrice(sectorId);
            }
        }
        return total;
    }

    /**
     * Get total portfolio value (stocks + funds + coins + DEM balance).
     */
    public static float getTotalPortfolioValue(class_1657 player, MarketSavedData marketData) {
        float total = 0;
        for (String stockId : Commodity.getAllStocks().keySet()) {
            float holdings = getHoldings(player, stockId);
            if (holdings > 0) {
                MarketSavedData.StockState state = marketData.getStock(stockId);
                if (state != null) total += holdings * state.currentPrice;
            }
        }
        total += getTotalFundValue(player, marketData);
        // Coin holdings (key = "coin_<id>") + direct DEM valued 1:1, so everything is comparable.
        total += getTotalCoinValue(player, marketData) + getDemBalance(player);
        return total;
    }

    /** Total value (DEM) of the player's digital-coin holdings at current prices. */
    public static float getTotalCoinValue(class_1657 player, MarketSavedData marketData) {
        float total = 0;
        for (String coinId : DigitalSpec.COIN_ORDER) {
            float h = getHoldings(player, "coin_" + coinId);
            if (h <= 0) continue;
            MarketSavedData.CoinState c = marketData.getOrCreateCoin(coinId);
            if (c != null) total += h * c.currentPrice;
        }
        return total;
    }

    /**
     * Get total unique stocks held.
     */
    public static int getUniqueHoldings(class_1657 player) {
        // Only stock ids count toward this total; fund_, coin_ and DEM keys are not included.
        int count = 0;
        class_2487 root = getRoot(player);
        for (String stockId : Commodity.getAllStocks().keySet()) {
            if (root.method_10545(stockId) && root.method_66563(stockId, 0f) > 0) {
                count++;
            }
        }
        return count;
    }

    // ========================================================================
    //  Emerald Item Management
    // ========================================================================

    /**
     * Count emeralds across the player's inventory AND nearby owned chests.
     */
    public static int countEmeralds(class_1657 player) {
        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            // field_8733 stacks count as 9 each, matching the ×9 change logic in removeEmeralds.
            if (stack.method_31574(class_1802.field_8687)) count += stack.method_7947();
            if (stack.method_31574(class_1802.field_8733)) count += stack.method_7947() * 9;
        }
        count += countEmeraldsInChests(player);
        return count;
    }

    /**
     * Remove emeralds: player inventory first, then owned chests.
     */
    private static void removeEmeralds(class_1657 player, int amount) {
        // Callers check countEmeralds first. If fewer emeralds are available, whatever cannot be
        // found is simply not taken.
        int remaining = amount;
        // From inventory
        for (int i = 0; i < player.method_31548().method_5439() && remaining > 0; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_31574(class_1802.field_8687)) {
                int take = Math.min(stack.method_7947(), remaining);
                stack.method_7934(take);
                remaining -= take;
            }
        }
        // Blocks are only broken after all single emeralds are used. One block covers 9, so
        // `remaining` may go negative.
        for (int i = 0; i < player.method_31548().method_5439() && remaining > 0; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_31574(class_1802.field_8733)) {
                while (remaining > 0 && !stack.method_7960()) { stack.method_7934(1); remaining -= 9; }
            }
        }
        // From owned chests
        if (remaining > 0) {
            remaining = removeEmeraldsFromChests(player, remaining);
        }
        // If we over-subtracted (block gave 9 for 1), give back the change
        if (remaining < 0) {
            giveEmeralds(player, -remaining);
        }
    }

    // --- Chest helpers ---

    private static class_2338 getTerminalPos(class_1657 player) {
        return TelraRiaHandler.getTerminalPos(player.method_5667());
    }

    /** Chests within CHEST_SCAN_RADIUS of the terminal and owned by this player. */
    private static List<class_1263> getOwnedChests(class_1657 player) {
        List<class_1263> result = new ArrayList<>();
        class_2338 termPos = getTerminalPos(player);
        // With no known terminal position, no chests are used, and only the inventory counts.
        if (termPos == null) return result;
        if (!(player.method_37908() instanceof class_3218 sl)) return result;
        MarketSavedData data = MarketSavedData.get(sl);
        String playerId = player.method_5667().toString();
        for (Map.Entry<String, String> entry : data.getAllChestOwners().entrySet()) {
            if (!playerId.equals(entry.getValue())) continue;
            // Owner keys are "x,y,z" strings. Malformed or non-numeric keys are skipped rather
            // than failing the whole scan.
            String[] parts = entry.getKey().split(",");
            if (parts.length != 3) continue;
            int cx, cy, cz;
            try {
                cx = Integer.parseInt(parts[0]);
                cy = Integer.parseInt(parts[1]);
                cz = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) { continue; }
            // This is a box test, ±10 on each axis, covering a 21×21×21 cube around the terminal.
            if (Math.abs(cx - termPos.method_10263()) > CHEST_SCAN_RADIUS
             || Math.abs(cy - termPos.method_10264()) > CHEST_SCAN_RADIUS
             || Math.abs(cz - termPos.method_10260()) > CHEST_SCAN_RADIUS) continue;
            class_2586 be = sl.method_8321(new class_2338(cx, cy, cz));
            // Positions whose block entity is not a class_1263 are skipped.
            if (be instanceof class_1263 container) result.add(container);
        }
        return result;
    }

    private static int countEmeraldsInChests(class_1657 player) {
        int count = 0;
        for (class_1263 chest : getOwnedChests(player)) {
            for (int i = 0; i < chest.method_5439(); i++) {
                class_1799 stack = chest.method_5438(i);
                if (stack.method_31574(class_1802.field_8687)) count += stack.method_7947();
                if (stack.method_31574(class_1802.field_8733)) count += stack.method_7947() * 9;
            }
        }
        return count;
    }

    /**
     * Returns what is still owed. A value of 0 or below means the amount was covered, and a
     * negative value is change the caller must give back.
     */
    private static int removeEmeraldsFromChests(class_1657 player, int amount) {
        int remaining = amount;
        for (class_1263 chest : getOwnedChests(player)) {
            for (int i = 0; i < chest.method_5439() && remaining > 0; i++) {
                class_1799 stack = chest.method_5438(i);
                if (stack.method_31574(class_1802.field_8687)) {
                    int take = Math.min(stack.method_7947(), remaining);
                    stack.method_7934(take);
                    remaining -= take;
                    chest.method_5431();
                }
            }
            for (int i = 0; i < chest.method_5439() && remaining > 0; i++) {
                class_1799 stack = chest.method_5438(i);
                if (stack.method_31574(class_1802.field_8733)) {
                    while (remaining > 0 && !stack.method_7960()) { stack.method_7934(1); remaining -= 9; chest.method_5431(); }
                }
            }
            if (remaining <= 0) break;
        }
        return remaining;
    }

    /**
     * Give emerald items to the player (auto-compress to blocks).
     */
    private static void giveEmeralds(class_1657 player, int amount) {
        // Give as blocks where possible (9x more compact)
        while (amount >= 9) {
            // Blocks are given in batches of at most 64. For example, 600 becomes 64 + 2 blocks
            // and 6 singles.
            int blocks = Math.min(amount / 9, 64);
            class_1799 blockStack = new class_1799(class_1802.field_8733, blocks);
            if (!player.method_31548().method_7394(blockStack)) {
                // Whatever cannot be inserted is dropped at the player rather than lost.
                player.method_7328(blockStack, false);
            }
            amount -= blocks * 9;
        }
        if (amount > 0) {
            class_1799 emeralds = new class_1799(class_1802.field_8687, amount);
            if (!player.method_31548().method_7394(emeralds)) {
                player.method_7328(emeralds, false);
            }
        }
    }

    /** Remove `emeralds` worth of emerald items (inventory first, then owned chests). */
    public static void removeEmeraldsPublic(class_1657 player, int emeralds) {
        removeEmeralds(player, emeralds);
    }

    /** Give `emeralds` worth of emerald items to the player. */
    public static void giveEmeraldsPublic(class_1657 player, int emeralds) {
        giveEmeralds(player, emeralds);
    }

    /** Record a purchase at unit `price` in the trade history. */
    public static void recordBuyPublic(class_1657 player, String stockId, float price) {
        recordBuy(player, stockId, price);
    }

    // ========================================================================
    //  Trade history — per-asset last BUY (highlight) + median buy/sell (line)
    //  Stored persistently per player, keyed by holdings key (stock id or coin_<id>).
    // ========================================================================

    /** Record a completed purchase at unit `price`: appends to the buy history and sets LAST_BUY. */
    private static void recordBuy(class_1657 player, String stockId, float price) {
        class_2487 hist = getHistoryTag(player);
        appendPrice(hist, "B_" + stockId, price);
        hist.method_10548("LB_" + stockId, price);
        persistedRoot(player).method_10566(HISTORY_KEY, hist);
    }

    private static void recordSell(class_1657 player, String stockId, float price) {
        class_2487 hist = getHistoryTag(player);
        appendPrice(hist, "S_" + stockId, price);
        persistedRoot(player).method_10566(HISTORY_KEY, hist);
    }

    /** Append a price and trim the list to the last MAX_HISTORY prices (comma-separated string). */
    private static void appendPrice(class_2487 hist, String key, float price) {
        String existing = hist.method_68564(key, "");
        String[] parts = existing.isEmpty() ? new String[0] : existing.split(",");
        StringBuilder sb = new StringBuilder();
        // The 9 newest entries are kept so the new price makes 10. An empty string yields no
        // parts.
        int start = Math.max(0, parts.length - (MAX_HISTORY - 1));
        for (int i = start; i < parts.length; i++) {
            if (sb.length() > 0) sb.append(",");
            sb.append(parts[i]);
        }
        if (sb.length() > 0) sb.append(",");
        // Prices are stored rounded to one decimal, so medians work on those rounded values; 2.34
        // is stored as "2.3".
        sb.append(String.format("%.1f", price));
        hist.method_10582(key, sb.toString());
    }

    private static float[] getPrices(class_2487 hist, String key) {
        String raw = hist.method_68564(key, "");
        if (raw.isEmpty()) return new float[0];
        String[] parts = raw.split(",");
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                result[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                // Entries that fail to parse count as 0, so they pull the median down instead of
                // failing the call.
                result[i] = 0f;
            }
        }
        return result;
    }

    private static float median(float[] arr) {
        if (arr.length == 0) return 0f;
        float[] sorted = arr.clone();
        Arrays.sort(sorted);
        // An odd count takes the middle value, so [3,1,2] gives 2. An even count averages the two
        // middle values, so [4,1,3,2] gives 2.5.
        if (sorted.length % 2 == 1) return sorted[sorted.length / 2];
        return (sorted[sorted.length / 2 - 1] + sorted[sorted.length / 2]) / 2f;
    }

    /** Median price this key was bought at (0 = no purchase history). */
    public static float getMedianBuyPrice(class_1657 player, String stockId) {
        return median(getPrices(getHistoryTag(player), "B_" + stockId));
    }

    /** Median price this key was sold at (0 = no sale history). */
    public static float getMedianSellPrice(class_1657 player, String stockId) {
        return median(getPrices(getHistoryTag(player), "S_" + stockId));
    }

    /** Price of the most recent purchase (0 = never bought). */
    public static float getLastBuyPrice(class_1657 player, String stockId) {
        return getHistoryTag(player).method_66563("LB_" + stockId, 0f);
    }

    /** Trade-history sub-tag (buy/sell price lists + last-buy), or a fresh one stored in its place. */
    private static class_2487 getHistoryTag(class_1657 player) {
        class_2487 persistent = persistedRoot(player);
        if (persistent.method_10545(HISTORY_KEY)) {
            // A fresh tag returned here is not attached yet. The writers re-put the tag under
            // HISTORY_KEY after every change.
            return persistent.method_10562(HISTORY_KEY).orElse(new class_2487());
        }
        class_2487 tag = new class_2487();
        persistent.method_10566(HISTORY_KEY, tag);
        return tag;
    }

    /** Lifetime total invested in this asset (never decremented). */
    public static int getLifetimeInvested(class_1657 player, String stockId) {
        return getHistoryTag(player).method_68083("INV_" + stockId, 0);
    }
    /** Add `amount` to the lifetime-invested total for this asset. */
    public static void addLifetimeInvested(class_1657 player, String stockId, int amount) {
        class_2487 hist = getHistoryTag(player);
        int cur = hist.method_68083("INV_" + stockId, 0);
        // The total is never decremented by sells.
        hist.method_10569("INV_" + stockId, cur + amount);
        persistedRoot(player).method_10566(HISTORY_KEY, hist);
    }

    // ========================================================================
    //  NBT Helpers
    // ========================================================================

    private static class_2487 getRoot(class_1657 player) {
        class_2487 persistent = persistedRoot(player);
        // When absent, this returns a detached empty tag. That is fine for readers, but writes
        // must go through getOrCreateRoot.
        return persistent.method_10562(ROOT_KEY).orElse(new class_2487());
    }

    private static class_2487 getOrCreateRoot(class_1657 player) {
        class_2487 persistent = persistedRoot(player);
        class_2487 root;
        if (persistent.method_10545(ROOT_KEY)) {
            root = persistent.method_10562(ROOT_KEY).orElse(new class_2487());
        } else {
            root = new class_2487();
        }
        // The root is re-put on every call, so later writes always land in the persisted tag.
        persistent.method_10566(ROOT_KEY, root);
        return root;
    }

    // ========================================================================
    //  Result object
    // ========================================================================

    public static class TradeResult {
        public final boolean success;
        public final String message;
        public final float sharesTraded;
        public final int emeraldsTraded;
        public final float priceAtTrade;

        private TradeResult(boolean success, String message, float shares, int emeralds, float price) {
            this.success = success;
            this.message = message;
            this.sharesTraded = shares;
            this.emeraldsTraded = emeralds;
            this.priceAtTrade = price;
        }

        static TradeResult success(float shares, int emeralds, float price) {
            return new TradeResult(true, "", shares, emeralds, price);
        }

        static TradeResult fail(String message) {
            // Failures always carry zero shares, zero emeralds and a zero price, so only `success`
            // and `message` are meaningful.
            return new TradeResult(false, message, 0, 0, 0);
        }
    }

    public static class_2487 persistedRoot(class_1657 player) {
        return Services.PLATFORM.persistedRoot(player);
    }
}
