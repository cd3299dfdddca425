/*
 * Defines a market screen's data channel: every value the market UI shows is packed into one flat
 * array of ints, and typed getters turn them back into prices, changes and holdings. On the server
 * side, ServerData works out each index on demand from MarketSavedData and the viewing player
 * through readServerData. On other sides, a plain holder of DATA_SIZE entries receives the synced
 * values. Slots that depend on the player are recomputed in one batch at most every few ticks. The
 * emerald count has its own throttle. Large coin and balance figures are split across hi/lo pairs
 * that the getters join again.
 */
package com.telraria.market;

import com.telraria.TelraRiaCommon;

import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_3919;

public class MarketMenu extends class_1703 {

    public static final int TOTAL_STOCKS = Commodity.getTotalStockCount();
    private static final int SECTORS = Commodity.getSectorCount();

    /**
     * Index layout: slots 0 to 5 are single global values, and each later range starts where the
     * one before ends. With S sectors and N stocks, sector prices take 6 to 6+S-1, sector changes
     * follow, and stock prices begin at 6+2S. Adding or resizing a range shifts every later start
     * and DATA_SIZE together, so readServerData and the getters stay aligned.
     */
    private static final int GLOBAL_SLOTS = 6;
    private static final int SECTOR_PRICES = GLOBAL_SLOTS;
    private static final int SECTOR_CHANGES = SECTOR_PRICES + SECTORS;
    private static final int PRICES_START = SECTOR_CHANGES + SECTORS;
    private static final int CHANGES_START = PRICES_START + TOTAL_STOCKS;
    private static final int HOLDINGS_START = CHANGES_START + TOTAL_STOCKS;
    private static final int HISTORY_START = HOLDINGS_START + TOTAL_STOCKS;
    private static final int HISTORY_LENGTH = 30;
    private static final int FUND_START = HISTORY_START + (TOTAL_STOCKS * HISTORY_LENGTH);
    private static final int SAVINGS_START = FUND_START + SECTORS;
    /**
     * Six savings slots: regular balance, limited balance, limited days remaining, offer flag, and
     * the two lockup day counts, read in that order by the savings getters.
     */
    private static final int MEDIAN_BUY_START = SAVINGS_START + 6;
    private static final int MEDIAN_SELL_START = MEDIAN_BUY_START + TOTAL_STOCKS;
    private static final int LAST_BUY_START = MEDIAN_SELL_START + TOTAL_STOCKS;
    private static final int COINS = DigitalSpec.MAX_COINS;
    // Large values are split into hi/lo slots with base 30000 so each part fits a synced short.
    private static final int COIN_PRICE_HI = LAST_BUY_START + TOTAL_STOCKS;
    private static final int COIN_PRICE_LO = COIN_PRICE_HI + COINS;
    private static final int COIN_CHANGES = COIN_PRICE_LO + COINS;
    private static final int COIN_HOLD_HI = COIN_CHANGES + COINS;
    private static final int COIN_HOLD_LO = COIN_HOLD_HI + COINS;
    private static final int COIN_HIST_HI = COIN_HOLD_LO + COINS;
    private static final int COIN_HIST_LO = COIN_HIST_HI + (COINS * HISTORY_LENGTH);
    private static final int COIN_SUPPLY_K = COIN_HIST_LO + (COINS * HISTORY_LENGTH);
    private static final int COIN_MED_BUY = COIN_SUPPLY_K + COINS;
    private static final int COIN_MED_SELL = COIN_MED_BUY + COINS;
    private static final int COIN_LAST_BUY = COIN_MED_SELL + COINS;
    private static final int DEM_HI = COIN_LAST_BUY + COINS;
    private static final int DEM_LO = DEM_HI + 1;
    private static final int DEM_RESERVE_K = DEM_LO + 1;

    /**
     * One past the last index (DEM_RESERVE_K). It sizes both the server cache and the client-side
     * holder, so both sides agree on the slot count.
     */
    public static final int DATA_SIZE = DEM_RESERVE_K + 1;

    private static final int EMERALD_REFRESH_TICKS = 10;
    private static final int PLAYER_REFRESH_TICKS = 10;

    /**
     * A stock's index in every per-stock range is its position in this array. The array takes its
     * order from the key iteration order of Commodity.getAllStocks(), so that order must be the
     * same wherever the menu is built.
     */
    public static final String[] STOCK_ORDER = Commodity.getAllStocks().keySet().toArray(new String[0]);

    private final class_3913 data;
    private final class_1657 player;

    /**
     * Stays null when the menu is built without a position; method_7597 then always returns true.
     */
    private class_2338 terminalPos = null;

    public MarketMenu(int containerId, class_1661 playerInventory, class_2338 pos) {
        // Delegates first so the data source is chosen and registered, then records the terminal
        // block for the distance check.
        this(containerId, playerInventory);
        this.terminalPos = pos;
    }

    public MarketMenu(int containerId, class_1661 playerInventory) {
        super(TelraRiaCommon.MARKET_MENU, containerId);
        this.player = playerInventory.field_7546;

        // Only a non-client level that is a class_3218 gets live computed data. Any other case
        // gets a passive holder of DATA_SIZE entries that is filled from outside.
        if (!player.method_37908().field_9236 && player.method_37908() instanceof class_3218 serverLevel) {
            this.data = new ServerData(serverLevel, MarketSavedData.get(serverLevel));
        } else {
            this.data = new class_3919(DATA_SIZE);
        }

        // The chosen data object is handed to the base class once, at construction. Every getter
        // below reads through this same object.
        method_17360(data);
    }

    // Slots whose values depend on the viewing player and are refreshed on a throttle.
    private static boolean isPlayerDerived(int i) {
        if (i == 1 || i == 5) {
            return true;
        }
        if (i >= HOLDINGS_START && i < HISTORY_START) {
            return true;
        }
        if (i >= FUND_START && i < MEDIAN_BUY_START) {
            return true;
        }
        if (i >= MEDIAN_BUY_START && i < COIN_PRICE_HI) {
            return true;
        }
        if (i >= COIN_HOLD_HI && i < COIN_HIST_HI) {
            return true;
        }
        if (i >= COIN_MED_BUY && i < DEM_RESERVE_K) {
            return true;
        }
        return false;
    }

    /**
     * Server-side source. Market-wide slots are computed on every read. Player-derived slots come
     * from a cache that is rebuilt in full when stale, so the cost of one refresh spreads over the
     * many index reads that follow it.
     */
    private final class ServerData implements class_3913 {
        private final class_3218 level;
        private final MarketSavedData market;

        private final int[] cache = new int[DATA_SIZE];
        // Stale marks: half of Long.MIN_VALUE, so the game tick minus it cannot overflow.
        private long cacheTick = Long.MIN_VALUE / 2;

        private int cachedEmeralds;
        private long cachedEmeraldsTick = Long.MIN_VALUE / 2;

        private ServerData(class_3218 level, MarketSavedData market) {
            this.level = level;
            this.market = market;
        }

        @Override
        public int method_17390(int index) {

            long gameTick = level.method_8510();

            if (index == 0) {
                // With a refresh of 10, a read at tick 100 recounts emeralds. Reads from tick 101
                // to 109 reuse that count, and tick 110 recounts. The starting mark makes the
                // first read always recount.
                if (gameTick - cachedEmeraldsTick >= EMERALD_REFRESH_TICKS) {
                    cachedEmeraldsTick = gameTick;
                    cachedEmeralds = readServerData(0, player, market);
                }
                return cachedEmeralds;
            }

            if (isPlayerDerived(index)) {
                // The first stale read of any player-derived index refreshes every player-derived
                // slot at once, not just the one asked for. Slots read later in the same tick then
                // come from one consistent snapshot.
                if (gameTick - cacheTick >= PLAYER_REFRESH_TICKS) {
                    cacheTick = gameTick;
                    for (int i = 0; i < DATA_SIZE; i++) {
                        if (isPlayerDerived(i)) {
                            cache[i] = readServerData(i, player, market);
                        }
                    }
                }
                return cache[index];
            }

            // Non-player slots (prices, history, events, timers) are not cached and are recomputed
            // on every request.
            return readServerData(index, player, market);
        }

        @Override
        public void method_17391(int index, int value) {
            // Values are computed server-side; writes are ignored.
        }

        @Override
        public int method_17389() {
            return DATA_SIZE;
        }

        /**
         * Resetting both marks to the stale value forces the next read of slot 0 or any
         * player-derived slot to recompute at once, whatever the current tick.
         */
        private void invalidate() {
            cacheTick = Long.MIN_VALUE / 2;
            cachedEmeraldsTick = Long.MIN_VALUE / 2;
        }
    }

    /**
     * Does nothing when data is the passive client-side holder, since only ServerData holds a
     * cache.
     */
    public void invalidatePlayerData() {
        if (data instanceof ServerData sd) {
            sd.invalidate();
        }
    }

    /**
     * Keeps a value within ±32000, for example 40000 becomes 32000 and -50000 becomes -32000.
     * Single-slot values are clamped this way. The hi/lo halves rely on the base-30000 split and
     * are not clamped.
     */
    private static int clamp(int val) {
        return Math.max(-32000, Math.min(32000, val));
    }

    public int getPlayerEmeralds() {
        return data.method_17390(0);
    }

    public int getPortfolioValue() {
        return data.method_17390(1);
    }

    public int getEventsCount() {
        return data.method_17390(2);
    }

    public int getMarketTick() {
        return data.method_17390(3);
    }

    public int getTicksUntilNext() {
        return data.method_17390(4);
    }

    public boolean hasDividendPending() {
        return data.method_17390(5) == 1;
    }

    /**
     * Sector and stock getters return the raw scaled ints. Changes, holdings, history and median
     * prices are stored ×10, so 12.3 percent arrives as 123 and the caller must divide.
     */
    public int getSectorPrice(int sectorIdx) {
        return data.method_17390(SECTOR_PRICES + sectorIdx);
    }

    public int getSectorChange(int sectorIdx) {
        return data.method_17390(SECTOR_CHANGES + sectorIdx);
    }

    public int getStockPrice(int stockIdx) {
        return data.method_17390(PRICES_START + stockIdx);
    }

    public int getStockChange(int stockIdx) {
        return data.method_17390(CHANGES_START + stockIdx);
    }

    public int getStockHoldings(int stockIdx) {
        return data.method_17390(HOLDINGS_START + stockIdx);
    }

    /**
     * Each stock owns HISTORY_LENGTH consecutive slots. Stock 2, entry 5 reads HISTORY_START +
     * 2*30 + 5 = HISTORY_START + 65.
     */
    public int getStockHistory(int stockIdx, int histIdx) {
        return data.method_17390(HISTORY_START + (stockIdx * HISTORY_LENGTH) + histIdx);
    }

    public int getFundHoldings(int sectorIdx) {
        return data.method_17390(FUND_START + sectorIdx);
    }

    public int getSavingsBalance() {
        return data.method_17390(SAVINGS_START);
    }

    public int getLimitedBalance() {
        return data.method_17390(SAVINGS_START + 1);
    }

    public int getLimitedDaysRemaining() {
        return data.method_17390(SAVINGS_START + 2);
    }

    /**
     * True when an offer can be taken or a limited deposit is already active, since readServerData
     * merges both conditions into one flag.
     */
    public boolean isLimitedOfferAvail() {
        return data.method_17390(SAVINGS_START + 3) == 1;
    }

    public int getRegularLockupDays() {
        return data.method_17390(SAVINGS_START + 4);
    }

    public int getLimitedLockupDays() {
        return data.method_17390(SAVINGS_START + 5);
    }

    public int getMedianBuyPrice(int stockIdx) {
        return data.method_17390(MEDIAN_BUY_START + stockIdx);
    }

    public int getMedianSellPrice(int stockIdx) {
        return data.method_17390(MEDIAN_SELL_START + stockIdx);
    }

    public int getLastBuyPrice(int stockIdx) {
        return data.method_17390(LAST_BUY_START + stockIdx);
    }

    public String getStockId(int stockIdx) {
        return STOCK_ORDER[stockIdx];
    }

    /**
     * Joins the hi/lo pair stored at 1/10000 precision. A price of 12.3456 is sent as hi 4 and lo
     * 3456, and 4*30000+3456 = 123456, which divided by 10000 gives 12.3456.
     */
    public float getCoinPrice(int i) {
        return (data.method_17390(COIN_PRICE_HI + i) * 30000L + data.method_17390(COIN_PRICE_LO + i)) / 10000f;
    }

    public int getCoinChange(int i) {
        return data.method_17390(COIN_CHANGES + i);
    }

    /**
     * Holdings travel as whole units because coinHoldingsWhole truncates fractions before
     * splitting, so this float never carries a fractional part.
     */
    public float getCoinHoldings(int i) {
        return data.method_17390(COIN_HOLD_HI + i) * 30000L + data.method_17390(COIN_HOLD_LO + i);
    }

    /**
     * Result stays in 1/10000 units, unlike getCoinPrice. The arithmetic is int, not long, so the
     * joined value must fit in an int.
     */
    public int getCoinHistoryTk(int i, int h) {
        int off = i * HISTORY_LENGTH + h;
        return data.method_17390(COIN_HIST_HI + off) * 30000 + data.method_17390(COIN_HIST_LO + off);
    }

    /**
     * Supply is sent in steps of 10000 and rounded down: 1,234,567 circulating becomes 123, which
     * reads back as 1,230,000.
     */
    public long getCoinSupply(int i) {
        return data.method_17390(COIN_SUPPLY_K + i) * 10000L;
    }

    /**
     * Coin median and last-buy prices are sent ×100, so 1.25 arrives as 125 and reads back as
     * 1.25.
     */
    public float getCoinMedianBuy(int i) {
        return data.method_17390(COIN_MED_BUY + i) / 100f;
    }

    public float getCoinMedianSell(int i) {
        return data.method_17390(COIN_MED_SELL + i) / 100f;
    }

    public float getCoinLastBuy(int i) {
        return data.method_17390(COIN_LAST_BUY + i) / 100f;
    }

    /**
     * The DEM balance travels as cents split by 30000. A balance of 1234.56 is 123456 cents, sent
     * as hi 4 and lo 3456, and read back as 1234.56.
     */
    public float getDemBalance() {
        return (data.method_17390(DEM_HI) * 30000L + data.method_17390(DEM_LO)) / 100f;
    }

    /**
     * The reserve is sent in thousands and rounded down, so the result is approximate: 45,678
     * reads back as 45,000.
     */
    public long getDemReserveApprox() {
        return data.method_17390(DEM_RESERVE_K) * 1000L;
    }

    /**
     * Maps a sector's stock ids to their positions in STOCK_ORDER by a linear search. The result
     * keeps the order returned by Commodity.getStockIdsInSector. An id that is not found leaves
     * its entry at the default 0.
     */
    public int[] getStockIndicesForSector(int sectorIdx) {
        String sectorId = Commodity.SECTOR_IDS[sectorIdx];
        List<String> stockIds = Commodity.getStockIdsInSector(sectorId);
        int[] indices = new int[stockIds.size()];
        for (int i = 0; i < stockIds.size(); i++) {
            for (int j = 0; j < STOCK_ORDER.length; j++) {
                if (STOCK_ORDER[j].equals(stockIds.get(i))) {
                    indices[i] = j;
                    break;
                }
            }
        }
        return indices;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // With no terminal position, the menu stays valid wherever the player is.
        if (terminalPos == null) return true;
        // Measured from the centre of the terminal block (each coordinate plus 0.5). The value
        // must be at most 64 for the menu to stay valid.
        return player.method_5649(terminalPos.method_10263() + 0.5, terminalPos.method_10264() + 0.5, terminalPos.method_10260() + 0.5) <= 64.0;
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        return class_1799.field_8037;
    }

    /**
     * Branches are tested in order and the first match wins. A range whose sub-index check fails
     * falls through to later branches and finally returns 0. Slot 0 is the emerald count, 1 the
     * portfolio value, 2 the active event count, 3 the market tick, 4 the ticks left until the
     * next market tick, and 5 a 0/1 dividend flag.
     */
    private static int readServerData(int i, class_1657 player, MarketSavedData market) {
        if (i == 0) return clamp(PlayerPortfolio.countEmeralds(player));
        if (i == 1) return clamp((int) PlayerPortfolio.getTotalPortfolioValue(player, market));
        if (i == 2) return market.getActiveEvents().size();
        if (i == 3) return clamp(market.getMarketTickCount());
        // Interval minus ticks elapsed: with an interval of 1200 and 300 elapsed, this sends 900.
        if (i == 4) return clamp(market.getMarketTickInterval() - market.getGameTicksSinceMarketTick());
        if (i == 5) {
            if (player instanceof class_3222 sp) {
                return DividendManager.hasPendingDividends(sp) ? 1 : 0;
            }
            return 0;
        }
        if (i >= SECTOR_PRICES && i < SECTOR_CHANGES) {
            int si = i - SECTOR_PRICES;
            if (si < Commodity.SECTOR_IDS.length)
                return clamp((int) market.getSectorPrice(Commodity.SECTOR_IDS[si]));
        }
        if (i >= SECTOR_CHANGES && i < PRICES_START) {
            int si = i - SECTOR_CHANGES;
            if (si < Commodity.SECTOR_IDS.length)
                return clamp((int) (market.getSectorPercentChange(Commodity.SECTOR_IDS[si]) * 10f));
        }
        if (i >= PRICES_START && i < CHANGES_START) {
            int si = i - PRICES_START;
            if (si < STOCK_ORDER.length) {
                MarketSavedData.StockState s = market.getStock(STOCK_ORDER[si]);
                return s != null ? clamp((int) s.currentPrice) : 0;
            }
        }
        if (i >= CHANGES_START && i < HOLDINGS_START) {
            int si = i - CHANGES_START;
            if (si < STOCK_ORDER.length) {
                MarketSavedData.StockState s = market.getStock(STOCK_ORDER[si]);
                return s != null ? clamp((int) (s.getPercentChange() * 10f)) : 0;
            }
        }
        if (i >= HOLDINGS_START && i < HISTORY_START) {
            int si = i - HOLDINGS_START;
            if (si < STOCK_ORDER.length)
                return clamp((int) (PlayerPortfolio.getHoldings(player, STOCK_ORDER[si]) * 10f));
        }
        if (i >= HISTORY_START && i < FUND_START) {
            int offset = i - HISTORY_START;
            // Division picks the stock and the remainder picks the history entry. Offset 65 gives
            // stock 2, entry 5. An entry beyond the stored history array falls through to 0.
            int si = offset / HISTORY_LENGTH;
            int histIdx = offset % HISTORY_LENGTH;
            if (si < STOCK_ORDER.length) {
                MarketSavedData.StockState s = market.getStock(STOCK_ORDER[si]);
                if (s != null && histIdx < s.priceHistory.length)
                    return clamp((int) (s.priceHistory[histIdx] * 10f));
            }
        }
        if (i >= FUND_START && i < SAVINGS_START) {
            int si = i - FUND_START;
            if (si < Commodity.SECTOR_IDS.length) {
                return clamp((int) (PlayerPortfolio.getFundHoldings(player, Commodity.SECTOR_IDS[si]) * 10f));
            }
        }
        // Savings slots are filled only for a class_3222 player. For any other player these checks
        // fail and the index reaches the final return 0.
        if (i == SAVINGS_START && player instanceof class_3222 sp) {
            return clamp(SavingsManager.getRegularBalance(sp));
        }
        if (i == SAVINGS_START + 1 && player instanceof class_3222 sp) {
            return clamp(SavingsManager.getLimitedBalance(sp));
        }
        if (i == SAVINGS_START + 2 && player instanceof class_3222 sp) {
            return SavingsManager.getLimitedDaysRemaining(sp);
        }
        if (i == SAVINGS_START + 3 && player instanceof class_3222 sp) {
            return (SavingsManager.isLimitedOfferAvailable(sp) || SavingsManager.hasActiveLimited(sp)) ? 1 : 0;
        }
        if (i == SAVINGS_START + 4 && player instanceof class_3222 sp) {
            return SavingsManager.getRegularLockupDaysLeft(sp);
        }
        if (i == SAVINGS_START + 5 && player instanceof class_3222 sp) {
            return SavingsManager.getLimitedLockupDaysLeft(sp);
        }
        if (i >= MEDIAN_BUY_START && i < MEDIAN_SELL_START) {
            int si = i - MEDIAN_BUY_START;
            if (si < STOCK_ORDER.length)
                return clamp((int) (PlayerPortfolio.getMedianBuyPrice(player, STOCK_ORDER[si]) * 10f));
        }
        if (i >= MEDIAN_SELL_START && i < LAST_BUY_START) {
            int si = i - MEDIAN_SELL_START;
            if (si < STOCK_ORDER.length)
                return clamp((int) (PlayerPortfolio.getMedianSellPrice(player, STOCK_ORDER[si]) * 10f));
        }
        if (i >= LAST_BUY_START && i < DATA_SIZE) {
            int si = i - LAST_BUY_START;
            if (si < STOCK_ORDER.length)
                return clamp((int) (PlayerPortfolio.getLastBuyPrice(player, STOCK_ORDER[si]) * 10f));
        }

        if (i >= COIN_PRICE_HI && i < COIN_PRICE_LO) {
            MarketSavedData.CoinState c = coinAt(i - COIN_PRICE_HI, market);
            // The hi half is the scaled price divided by 30000, and the matching lo branch keeps
            // the remainder. For a negative value Java's remainder is also negative, so
            // hi*30000+lo still rebuilds the original.
            return c != null ? (int) ((long) (c.currentPrice * 10000f) / 30000L) : 0;
        }
        if (i >= COIN_PRICE_LO && i < COIN_CHANGES) {
            MarketSavedData.CoinState c = coinAt(i - COIN_PRICE_LO, market);
            return c != null ? (int) ((long) (c.currentPrice * 10000f) % 30000L) : 0;
        }
        if (i >= COIN_CHANGES && i < COIN_HOLD_HI) {
            MarketSavedData.CoinState c = coinAt(i - COIN_CHANGES, market);
            return c != null ? clamp((int) (c.getPercentChange() * 10f)) : 0;
        }
        if (i >= COIN_HOLD_HI && i < COIN_HOLD_LO) {
            // Both halves call coinHoldingsWhole separately, so each half reads holdings at its
            // own moment. They match as long as holdings do not change between the two reads.
            long h = coinHoldingsWhole(player, i - COIN_HOLD_HI);
            return (int) (h / 30000L);
        }
        if (i >= COIN_HOLD_LO && i < COIN_HIST_HI) {
            long h = coinHoldingsWhole(player, i - COIN_HOLD_LO);
            return (int) (h % 30000L);
        }
        if (i >= COIN_HIST_HI && i < COIN_HIST_LO) {
            int off = i - COIN_HIST_HI;
            MarketSavedData.CoinState c = coinAt(off / HISTORY_LENGTH, market);
            int histIdx = off % HISTORY_LENGTH;
            return (c != null && histIdx < c.priceHistory.length)
                    ? (int) ((long) (c.priceHistory[histIdx] * 10000f) / 30000L) : 0;
        }
        if (i >= COIN_HIST_LO && i < COIN_SUPPLY_K) {
            int off = i - COIN_HIST_LO;
            MarketSavedData.CoinState c = coinAt(off / HISTORY_LENGTH, market);
            int histIdx = off % HISTORY_LENGTH;
            return (c != null && histIdx < c.priceHistory.length)
                    ? (int) ((long) (c.priceHistory[histIdx] * 10000f) % 30000L) : 0;
        }
        if (i >= COIN_SUPPLY_K && i < COIN_MED_BUY) {
            MarketSavedData.CoinState c = coinAt(i - COIN_SUPPLY_K, market);
            return c != null ? clamp((int) (c.circulating / 10000.0)) : 0;
        }
        if (i >= COIN_MED_BUY && i < COIN_MED_SELL) {
            int ci = i - COIN_MED_BUY;
            // Coin trade records are looked up under the id "coin_" plus the coin's name from
            // COIN_ORDER. These prices are scaled ×100 rather than the ×10 used for stocks.
            return ci < DigitalSpec.COIN_ORDER.length
                    ? clamp((int) (PlayerPortfolio.getMedianBuyPrice(player, "coin_" + DigitalSpec.COIN_ORDER[ci]) * 100f)) : 0;
        }
        if (i >= COIN_MED_SELL && i < COIN_LAST_BUY) {
            int ci = i - COIN_MED_SELL;
            return ci < DigitalSpec.COIN_ORDER.length
                    ? clamp((int) (PlayerPortfolio.getMedianSellPrice(player, "coin_" + DigitalSpec.COIN_ORDER[ci]) * 100f)) : 0;
        }
        if (i >= COIN_LAST_BUY && i < DEM_HI) {
            int ci = i - COIN_LAST_BUY;
            return ci < DigitalSpec.COIN_ORDER.length
                    ? clamp((int) (PlayerPortfolio.getLastBuyPrice(player, "coin_" + DigitalSpec.COIN_ORDER[ci]) * 100f)) : 0;
        }
        if (i == DEM_HI || i == DEM_LO) {
            // The balance is computed once per call and then split, so both DEM halves come from
            // the same formula but from separate reads.
            long cents = (long) (PlayerPortfolio.getDemBalance(player) * 100f);
            return i == DEM_HI ? (int) (cents / 30000L) : (int) (cents % 30000L);
        }
        if (i == DEM_RESERVE_K) {
            return clamp((int) (market.getDemReserve() / 1000.0));
        }
        return 0;
    }

    /**
     * Truncates fractional holdings toward zero and returns 0 for an index outside COIN_ORDER.
     */
    private static long coinHoldingsWhole(class_1657 player, int ci) {
        return (ci < 0 || ci >= DigitalSpec.COIN_ORDER.length) ? 0L
                : (long) PlayerPortfolio.getHoldings(player, "coin_" + DigitalSpec.COIN_ORDER[ci]);
    }

    /**
     * Returns null for an index outside COIN_ORDER. Otherwise it defers to getOrCreateCoin, so
     * reading a slot may create that coin's state in the market data.
     */
    private static MarketSavedData.CoinState coinAt(int ci, MarketSavedData market) {
        return (ci < 0 || ci >= DigitalSpec.COIN_ORDER.length) ? null
                : market.getOrCreateCoin(DigitalSpec.COIN_ORDER[ci]);
    }
}
