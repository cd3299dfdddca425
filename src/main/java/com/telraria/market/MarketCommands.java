/*
 * Registers the /market command tree and the /marketbroadcast toggle with a Brigadier dispatcher,
 * and sends each command to a static handler in this class. Each handler fetches MarketSavedData
 * from the server on every call. View handlers turn prices, sector indexes, holdings and coins
 * into chat lines. Trading handlers choose between the DEM wallet, Digital Spec coins and ordinary
 * stocks by the id given, then pass the work to PlayerPortfolio, while admin handlers tick,
 * simulate, reprice, reset or grant. Handlers return 1 on success and 0 on failure, and Brigadier
 * passes that back as the command result.
 */
package com.telraria.market;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Random;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Market commands (OP level 2).
 */
public class MarketCommands {

    /**
     * Brigadier checks each argument's bounds before any executes lambda runs, so handlers only
     * receive in-range numbers. For example, a qty of 0 or 3,000,000 is rejected at parse time.
     * StringArgumentType.word() accepts a single word, so ids and player names cannot contain
     * spaces.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The requires check sits on the root node, so every /market subcommand must pass
        // method_9259(2), the view commands included. The sector argument of buyfund and sellfund
        // is upper-cased here, so handlers always see the upper-case form. When count or days is
        // left out, tick and rollcoins default to 1. The marketbroadcast tree is registered as a
        // separate root with no requires check.
        dispatcher.register(class_2170.method_9247("market")
                // OP level 2 required for the whole tree.
                .requires(src -> src.method_9259(2))
                // ---- View commands ----
                .then(class_2170.method_9247("prices")
                        .executes(ctx -> showPrices(ctx.getSource())))

                .then(class_2170.method_9247("stock")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .executes(ctx -> showStock(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "id")))))

                // ---- Trading commands ----
                .then(class_2170.method_9247("buy")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .then(class_2170.method_9244("qty", FloatArgumentType.floatArg(0.01f, 2_000_000f))
                                        .executes(ctx -> buyShares(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "id"),
                                                FloatArgumentType.getFloat(ctx, "qty"))))))

                .then(class_2170.method_9247("sell")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .then(class_2170.method_9244("qty", FloatArgumentType.floatArg(0.01f, 2_000_000f))
                                        .executes(ctx -> sellShares(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "id"),
                                                FloatArgumentType.getFloat(ctx, "qty"))))))

                // ---- Fund buy/sell (sector funds) ----
                .then(class_2170.method_9247("buyfund")
                        .then(class_2170.method_9244("sector", StringArgumentType.word())
                                .then(class_2170.method_9244("qty", FloatArgumentType.floatArg(0.01f, 2_000_000f))
                                        .executes(ctx -> buyFund(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "sector").toUpperCase(),
                                                FloatArgumentType.getFloat(ctx, "qty"))))))

                .then(class_2170.method_9247("sellfund")
                        .then(class_2170.method_9244("sector", StringArgumentType.word())
                                .then(class_2170.method_9244("qty", FloatArgumentType.floatArg(0.01f, 2_000_000f))
                                        .executes(ctx -> sellFund(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "sector").toUpperCase(),
                                                FloatArgumentType.getFloat(ctx, "qty"))))))

                .then(class_2170.method_9247("portfolio")
                        .executes(ctx -> showPortfolio(ctx.getSource())))

                // ---- Admin commands (OP level 2) ----
                .then(class_2170.method_9247("tick")
                        .requires(src -> src.method_9259(2))
                        .executes(ctx -> forceTick(ctx.getSource(), 1))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 1000))
                                .executes(ctx -> forceTick(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "count")))))

                .then(class_2170.method_9247("simulate")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 10000))
                                .executes(ctx -> simulateTicks(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "count")))))

                .then(class_2170.method_9247("setprice")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .then(class_2170.method_9244("price", FloatArgumentType.floatArg(1f, 10000f))
                                        .executes(ctx -> setPrice(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "id"),
                                                FloatArgumentType.getFloat(ctx, "price"))))))

                .then(class_2170.method_9247("supply")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .then(class_2170.method_9244("amount", FloatArgumentType.floatArg(0f, 10000f))
                                        .executes(ctx -> injectSupply(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "id"),
                                                FloatArgumentType.getFloat(ctx, "amount"))))))

                .then(class_2170.method_9247("demand")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .then(class_2170.method_9244("amount", FloatArgumentType.floatArg(0f, 10000f))
                                        .executes(ctx -> injectDemand(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "id"),
                                                FloatArgumentType.getFloat(ctx, "amount"))))))

                .then(class_2170.method_9247("event")
                        .requires(src -> src.method_9259(2))
                        .executes(ctx -> triggerEvent(ctx.getSource())))

                // ---- Digital Spec coins ----
                .then(class_2170.method_9247("coins")
                        .executes(ctx -> showCoins(ctx.getSource())))

                .then(class_2170.method_9247("rollcoins")
                        .requires(src -> src.method_9259(2))
                        .executes(ctx -> rollCoins(ctx.getSource(), 1))
                        .then(class_2170.method_9244("days", IntegerArgumentType.integer(1, 30))
                                .executes(ctx -> rollCoins(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "days")))))

                .then(class_2170.method_9247("interval")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("ticks", IntegerArgumentType.integer(20, 240000))
                                .executes(ctx -> setInterval(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "ticks")))))

                .then(class_2170.method_9247("reset")
                        .requires(src -> src.method_9259(2))
                        .executes(ctx -> resetMarket(ctx.getSource())))

                // Itemless grants for cash, shares, and Digital Spec coins.
                .then(class_2170.method_9247("give")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .then(class_2170.method_9244("id", StringArgumentType.word())
                                        .then(class_2170.method_9244("qty", FloatArgumentType.floatArg(0.01f, 2_000_000f))
                                                .executes(ctx -> giveShares(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "id"),
                                                        FloatArgumentType.getFloat(ctx, "qty")))))))
        );

        // Broadcast opt-in: `/marketbroadcast on|off`.
        dispatcher.register(class_2170.method_9247("marketbroadcast")
                .then(class_2170.method_9247("on")
                        .executes(ctx -> setBroadcast(ctx.getSource(), true)))
                .then(class_2170.method_9247("off")
                        .executes(ctx -> setBroadcast(ctx.getSource(), false))));
    }

    // ================================================================
    // VIEW COMMANDS
    // ================================================================

    private static int showPrices(class_2168 src) {
        // The data is fetched on each call rather than kept in a field, so every handler reads and
        // writes whatever state is stored at that moment.
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        src.method_45068(class_2561.method_43470("\u00a76\u00a7l\u2550\u2550\u2550 Market Terminal \u2550\u2550\u2550"));
        // The interval is stored in game ticks and shown in seconds by integer division by 20. An
        // interval of 1,200 shows as 60s, and 30 shows as 1s because the remainder is dropped.
        src.method_45068(class_2561.method_43470("\u00a77Tick #" + data.getMarketTickCount()
                + " | Interval: " + (data.getMarketTickInterval() / 20) + "s | Events: " + data.getActiveEvents().size()));
        src.method_45068(class_2561.method_43470(""));

        // Prints one line per sector in SECTOR_IDS order. A change of exactly zero counts as
        // rising and gets the up arrow and plus sign.
        for (String sectorId : Commodity.SECTOR_IDS) {
            float price = data.getSectorPrice(sectorId);
            float change = data.getSectorPercentChange(sectorId);
            String arrow = change >= 0 ? "\u00a7a\u25B2" : "\u00a7c\u25BC";
            // Only non-negative values get an explicit "+", because String.format already writes
            // the minus sign for negatives. For example, 4.06 becomes "+4.1%" and -3.24 becomes
            // "-3.2%".
            String changeStr = change >= 0 ? "\u00a7a+" + String.format("%.1f%%", change)
                                           : "\u00a7c" + String.format("%.1f%%", change);
            src.method_45068(class_2561.method_43470(
                    "\u00a7e" + sectorId + " \u00a77(" + Commodity.getSectorName(sectorId) + ") "
                    + "\u00a7a" + String.format("%.1f", price) + "e " + arrow + " " + changeStr));
        }
        src.method_45068(class_2561.method_43470(""));
        src.method_45068(class_2561.method_43470("\u00a77Use \u00a7f/market stock <id>\u00a77 for details."));
        return 1;
    }

    /**
     * Shows either a whole sector or a single stock, depending on whether the id names a sector.
     */
    private static int showStock(class_2168 src, String stockId) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());

        // Check if it's a sector
        for (String s : Commodity.SECTOR_IDS) {
            // Sector ids match case-insensitively, and the canonical id s from SECTOR_IDS is
            // passed on rather than the typed text, so "tech" and "TECH" give the same view.
            if (s.equalsIgnoreCase(stockId)) return showSector(src, s, data);
        }

        // A stock needs both runtime state and a definition; if either lookup returns null the
        // command reports not found and returns 0. Unlike the sector check, the raw typed id is
        // used here with no case folding.
        MarketSavedData.StockState state = data.getStock(stockId);
        Commodity.StockDef def = Commodity.getStock(stockId);
        if (state == null || def == null) {
            src.method_45068(class_2561.method_43470("\u00a7cStock not found: " + stockId));
            return 0;
        }

        float change = state.getPercentChange();
        // Uses the same sign rule as the price list, so zero change shows as "+0.0%".
        String changeColor = change >= 0 ? "\u00a7a+" : "\u00a7c";

        src.method_45068(class_2561.method_43470("\u00a76\u00a7l\u2550\u2550\u2550 " + def.displayName + " (" + stockId + ") \u2550\u2550\u2550"));
        src.method_45068(class_2561.method_43470("\u00a77Sector: \u00a7e" + def.sectorId + " \u00a77| Base: \u00a7a" + String.format("%.1f", def.basePrice) + "e"));
        src.method_45068(class_2561.method_43470("\u00a77Price: \u00a7a" + String.format("%.2f", state.currentPrice) + "e "
                + changeColor + String.format("%.1f%%", change)));
        src.method_45068(class_2561.method_43470("\u00a77Momentum: \u00a7f" + String.format("%.3f", state.momentum)
                + " \u00a77| Supply: \u00a7f" + String.format("%.1f", state.supplyAccumulator)
                + " \u00a77| Demand: \u00a7f" + String.format("%.1f", state.demandAccumulator)));

        // Mini price sparkline (last entries)
        StringBuilder spark = new StringBuilder("\u00a77History: ");
        // Joins every priceHistory entry, rounded to a whole number, in array order. A separator
        // goes between entries but not after the last, so [10.4, 12.6, 11.0] prints as 10, 13 and
        // 11 joined by two separators.
        for (int i = 0; i < state.priceHistory.length; i++) {
            spark.append("\u00a7a").append(String.format("%.0f", state.priceHistory[i]));
            if (i < state.priceHistory.length - 1) spark.append("\u00a77\u2192");
        }
        src.method_45068(class_2561.method_43470(spark.toString()));
        return 1;
    }

    /**
     * Prints the sector index header and then one line for each stock listed for the sector. It
     * reuses the data already fetched by showStock instead of fetching it again.
     */
    private static int showSector(class_2168 src, String sectorId, MarketSavedData data) {
        src.method_45068(class_2561.method_43470("\u00a76\u00a7l\u2550\u2550\u2550 " + Commodity.getSectorName(sectorId) + " (" + sectorId + ") \u2550\u2550\u2550"));
        float sectorPrice = data.getSectorPrice(sectorId);
        float sectorChange = data.getSectorPercentChange(sectorId);
        String scc = sectorChange >= 0 ? "\u00a7a+" : "\u00a7c";
        src.method_45068(class_2561.method_43470("\u00a77Index: \u00a7a" + String.format("%.1f", sectorPrice)
                + "e " + scc + String.format("%.1f%%", sectorChange)));
        src.method_45068(class_2561.method_43470(""));

        // Stocks that lack state or a definition are skipped with no message, so the list can be
        // shorter than the sector's id list.
        for (String stockId : Commodity.getStockIdsInSector(sectorId)) {
            MarketSavedData.StockState state = data.getStock(stockId);
            Commodity.StockDef def = Commodity.getStock(stockId);
            if (state == null || def == null) continue;
            float change = state.getPercentChange();
            String color = change >= 0 ? "\u00a7a" : "\u00a7c";
            String arrow = change >= 0 ? "\u25B2" : "\u25BC";
            src.method_45068(class_2561.method_43470("  \u00a7f" + def.displayName + " \u00a77(" + stockId + "): "
                    + "\u00a7a" + String.format("%.1f", state.currentPrice) + "e " + color + arrow
                    + String.format("%.1f%%", change)));
        }
        return 1;
    }

    // ================================================================
    // TRADING COMMANDS
    // ================================================================

    private static int buyShares(class_2168 src, String stockId, float quantity) {
        // The pattern variable player is bound only when the source entity is a class_3222. Any
        // other source gets the error and a 0 result before any data is fetched.
        if (!(src.method_9228() instanceof class_3222 player)) {
            src.method_45068(class_2561.method_43470("\u00a7cMust be a player."));
            return 0;
        }
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        // The routing order matters. "dem" is checked first, case-insensitively, then Digital Spec
        // coin ids, then ordinary stocks. A stock whose id matched a coin id would therefore never
        // be bought through this command.
        if ("dem".equalsIgnoreCase(stockId)) {
            // The cast drops the fractional part, so a qty of 2.9 deposits 2 and any qty below 1
            // passes 0 to depositDem.
            PlayerPortfolio.TradeResult r = PlayerPortfolio.depositDem(player, (int) quantity, data);
            src.method_45068(class_2561.method_43470(r.success
                    ? "\u00a7b\u2714 Converted " + r.emeraldsTraded + " emeralds \u2192 DEM. Wallet: "
                            + String.format("%.2f", PlayerPortfolio.getDemBalance(player)) + " DEM"
                    : "\u00a7c\u2718 " + r.message));
            return r.success ? 1 : 0;
        }
        // Coin ids are looked up and traded in lower case but shown in upper case, so "abc", "ABC"
        // and "Abc" all reach the same coin.
        if (DigitalSpec.byId(stockId.toLowerCase()) != null) {
            PlayerPortfolio.TradeResult r = PlayerPortfolio.buyCoin(player, stockId.toLowerCase(), quantity, data);
            src.method_45068(class_2561.method_43470(r.success
                    ? "\u00a7a\u2714 Bought " + String.format("%,.0f", r.sharesTraded) + " "
                            + stockId.toUpperCase() + " \u00a77@ " + fmtDem(r.priceAtTrade) + " DEM/coin"
                            + " \u00a78(wallet: " + String.format("%.2f", PlayerPortfolio.getDemBalance(player)) + " DEM)"
                    : "\u00a7c\u2718 " + r.message));
            return r.success ? 1 : 0;
        }
        // Ordinary stocks are passed the id exactly as typed. The reply shows shares to two
        // decimals and the emerald amount as the TradeResult gives it.
        PlayerPortfolio.TradeResult result = PlayerPortfolio.buyShares(player, stockId, quantity, data);
        if (result.success) {
            src.method_45068(class_2561.method_43470("\u00a7a\u2714 Bought " + String.format("%.2f", result.sharesTraded)
                    + " " + stockId + " shares for \u00a7a" + result.emeraldsTraded + " emeralds"
                    + " \u00a77@ " + String.format("%.2f", result.priceAtTrade) + "e/share"));
        } else {
            src.method_45068(class_2561.method_43470("\u00a7c\u2718 " + result.message));
        }
        return result.success ? 1 : 0;
    }

    private static int sellShares(class_2168 src, String stockId, float quantity) {
        if (!(src.method_9228() instanceof class_3222 player)) {
            src.method_45068(class_2561.method_43470("\u00a7cMust be a player."));
            return 0;
        }
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        if ("dem".equalsIgnoreCase(stockId)) {
            // Like the deposit path, the cast truncates, so selling 5.7 "dem" withdraws 5.
            PlayerPortfolio.TradeResult r = PlayerPortfolio.withdrawDem(player, (int) quantity, data);
            src.method_45068(class_2561.method_43470(r.success
                    ? "\u00a76\u2714 Withdrew " + r.emeraldsTraded + " DEM \u2192 emeralds. Wallet: "
                            + String.format("%.2f", PlayerPortfolio.getDemBalance(player)) + " DEM"
                    : "\u00a7c\u2718 " + r.message));
            return r.success ? 1 : 0;
        }
        // Coin sales use the same lower-cased id as buys, and show the price through fmtDem so
        // sub-1 prices keep four decimals.
        if (DigitalSpec.byId(stockId.toLowerCase()) != null) {
            PlayerPortfolio.TradeResult r = PlayerPortfolio.sellCoin(player, stockId.toLowerCase(), quantity, data);
            src.method_45068(class_2561.method_43470(r.success
                    ? "\u00a7a\u2714 Sold " + String.format("%,.0f", r.sharesTraded) + " "
                            + stockId.toUpperCase() + " \u00a77@ " + fmtDem(r.priceAtTrade) + " DEM/coin"
                            + " \u00a78(wallet: " + String.format("%.2f", PlayerPortfolio.getDemBalance(player)) + " DEM)"
                    : "\u00a7c\u2718 " + r.message));
            return r.success ? 1 : 0;
        }
        // Non-coin, non-DEM ids go to PlayerPortfolio.sellShares with the raw id, and the result
        // decides both the message and the 1 or 0 return.
        PlayerPortfolio.TradeResult result = PlayerPortfolio.sellShares(player, stockId, quantity, data);
        if (result.success) {
            src.method_45068(class_2561.method_43470("\u00a7a\u2714 Sold " + String.format("%.2f", result.sharesTraded)
                    + " " + stockId + " shares for \u00a7a" + result.emeraldsTraded + " emeralds"
                    + " \u00a77@ " + String.format("%.2f", result.priceAtTrade) + "e/share"));
        } else {
            src.method_45068(class_2561.method_43470("\u00a7c\u2718 " + result.message));
        }
        return result.success ? 1 : 0;
    }

    /**
     * Builds a summary from three PlayerPortfolio reads, then lists fund holdings and stock
     * holdings in two sections. Each section header is printed at most once, on its first positive
     * holding.
     */
    private static int showPortfolio(class_2168 src) {
        if (!(src.method_9228() instanceof class_3222 player)) {
            src.method_45068(class_2561.method_43470("\u00a7cMust be a player."));
            return 0;
        }
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        float totalValue = PlayerPortfolio.getTotalPortfolioValue(player, data);
        int uniqueStocks = PlayerPortfolio.getUniqueHoldings(player);
        int emeralds = PlayerPortfolio.countEmeralds(player);

        src.method_45068(class_2561.method_43470("\u00a76\u00a7l\u2550\u2550\u2550 Your Portfolio \u2550\u2550\u2550"));
        src.method_45068(class_2561.method_43470("\u00a77Cash: \u00a7a" + emeralds + " emeralds"));
        src.method_45068(class_2561.method_43470("\u00a77Holdings: \u00a7f" + uniqueStocks + " stocks \u00a77| Value: \u00a7a"
                + String.format("%.0f", totalValue) + " emeralds"));
        // Net worth adds the holdings value to the emerald count before rounding. For example,
        // 150.6 plus 40 emeralds prints as "191".
        src.method_45068(class_2561.method_43470("\u00a77Net Worth: \u00a7a" + String.format("%.0f", totalValue + emeralds) + " emeralds"));
        src.method_45068(class_2561.method_43470(""));

        // Funds
        boolean hasFunds = false;
        // Only sectors with a positive fund holding are listed. Zero or negative holdings are
        // skipped, and the Funds header is printed only when the first qualifying sector is found.
        for (String sectorId : Commodity.SECTOR_IDS) {
            float fundH = PlayerPortfolio.getFundHoldings(player, sectorId);
            if (fundH > 0) {
                if (!hasFunds) { src.method_45068(class_2561.method_43470("\u00a76\u00a7lFunds:")); hasFunds = true; }
                // A fund share is valued at the sector index price. For example, 2.5 shares at an
                // index of 80.0 show as "200e".
                float fundVal = fundH * data.getSectorPrice(sectorId);
                float fundChange = data.getSectorPercentChange(sectorId);
                String cc = fundChange >= 0 ? "\u00a7a+" : "\u00a7c";
                src.method_45068(class_2561.method_43470("  \u00a7e" + sectorId + " Fund: \u00a7a"
                        + String.format("%.1f", fundH) + " shares \u00a77= \u00a7a"
                        + String.format("%.0f", fundVal) + "e " + cc + String.format("%.1f%%", fundChange)));
            }
        }

        // Individual stocks
        boolean hasStocks = false;
        // Walks every defined stock in the key order of the map from getAllStocks, so the display
        // order follows that map and not the order of purchase.
        for (String stockId : Commodity.getAllStocks().keySet()) {
            float holdings = PlayerPortfolio.getHoldings(player, stockId);
            if (holdings > 0) {
                if (!hasStocks) { src.method_45068(class_2561.method_43470("\u00a76\u00a7lStocks:")); hasStocks = true; }
                MarketSavedData.StockState state = data.getStock(stockId);
                Commodity.StockDef def = Commodity.getStock(stockId);
                // When a held stock has no runtime state, its value and change fall back to 0, and
                // the line still prints with "+0.0%".
                float value = holdings * (state != null ? state.currentPrice : 0);
                float change = state != null ? state.getPercentChange() : 0;
                String cc = change >= 0 ? "\u00a7a+" : "\u00a7c";
                src.method_45068(class_2561.method_43470("  \u00a7f" + (def != null ? def.displayName : stockId)
                        + ": \u00a7a" + String.format("%.1f", holdings) + " shares \u00a77= \u00a7a"
                        + String.format("%.0f", value) + "e " + cc + String.format("%.1f%%", change)));
            }
        }
        // The hint appears only when neither loop found a positive holding.
        if (!hasFunds && !hasStocks) {
            src.method_45068(class_2561.method_43470("  \u00a77No holdings. Use \u00a7f/market buy <stock> <qty>\u00a77 or \u00a7f/market buyfund <sector> <qty>"));
        }
        return 1;
    }

    /**
     * sectorId arrives already upper-cased by the command tree and is passed to
     * PlayerPortfolio.buyFund as is. Quantity and cost come back in the TradeResult.
     */
    private static int buyFund(class_2168 src, String sectorId, float quantity) {
        if (!(src.method_9228() instanceof class_3222 player)) {
            src.method_45068(class_2561.method_43470("\u00a7cMust be a player."));
            return 0;
        }
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        PlayerPortfolio.TradeResult result = PlayerPortfolio.buyFund(player, sectorId, quantity, data);
        if (result.success) {
            src.method_45068(class_2561.method_43470("\u00a7a\u2714 Bought " + String.format("%.1f", result.sharesTraded)
                    + " " + sectorId + " fund shares for \u00a7a" + result.emeraldsTraded + "e"));
        } else {
            src.method_45068(class_2561.method_43470("\u00a7c\u2718 " + result.message));
        }
        return result.success ? 1 : 0;
    }

    /**
     * Mirrors buyFund, selling fund shares of the upper-cased sector and reporting the shares and
     * emeralds from the result.
     */
    private static int sellFund(class_2168 src, String sectorId, float quantity) {
        if (!(src.method_9228() instanceof class_3222 player)) {
            src.method_45068(class_2561.method_43470("\u00a7cMust be a player."));
            return 0;
        }
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        PlayerPortfolio.TradeResult result = PlayerPortfolio.sellFund(player, sectorId, quantity, data);
        if (result.success) {
            src.method_45068(class_2561.method_43470("\u00a7a\u2714 Sold " + String.format("%.1f", result.sharesTraded)
                    + " " + sectorId + " fund shares for \u00a7a" + result.emeraldsTraded + "e"));
        } else {
            src.method_45068(class_2561.method_43470("\u00a7c\u2718 " + result.message));
        }
        return result.success ? 1 : 0;
    }

    // ================================================================
    // ADMIN COMMANDS
    // ================================================================

    private static int forceTick(class_2168 src, int count) {
        // Runs count market ticks back to back in one call, so /market tick 50 applies fifty ticks
        // instantly instead of waiting fifty intervals.
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        // The online player list is read once and reused for every tick in the loop.
        List<class_3222> players = src.method_9211().method_3760().method_14571();
        // Each pass runs executeMarketTick and then increments the tick counter, so the reported
        // total rises by exactly count.
        for (int i = 0; i < count; i++) {
            PriceEngine.executeMarketTick(data, players, false);
            data.incrementMarketTick();
        }
        // A forced tick resets the schedule.
        data.setGameTicksSinceMarketTick(0);
        // Called once after the whole loop and the schedule reset, not once per tick.
        data.method_80();
        src.method_45068(class_2561.method_43470("\u00a7a\u2714 Executed " + count + " market tick(s). Total: "
                + data.getMarketTickCount()));
        return 1;
    }

    /**
     * PriceEngine.simulate receives the live data and the online players. Its returned report
     * string is sent back as a single message after method_80 is called on the data.
     */
    private static int simulateTicks(class_2168 src, int count) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        String report = PriceEngine.simulate(data, count, src.method_9211().method_3760().method_14571());
        data.method_80();
        src.method_45068(class_2561.method_43470(report));
        return 1;
    }

    /**
     * Existence is checked against the runtime state in data, not against Commodity definitions.
     * The price argument is already limited to 1 to 10,000 by the command tree.
     */
    private static int setPrice(class_2168 src, String stockId, float price) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        if (data.getStock(stockId) == null) {
            src.method_45068(class_2561.method_43470("\u00a7cStock not found: " + stockId));
            return 0;
        }
        data.setPrice(stockId, price);
        data.method_80();
        src.method_45068(class_2561.method_43470("\u00a7a\u2714 Set " + stockId + " price to " + String.format("%.2f", price) + "e"));
        return 1;
    }

    /**
     * Adds the given amount, between 0 and 10,000, to the stock's supply through data.addSupply.
     * Unknown stocks return 0 before anything changes.
     */
    private static int injectSupply(class_2168 src, String stockId, float amount) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        if (data.getStock(stockId) == null) {
            src.method_45068(class_2561.method_43470("\u00a7cStock not found: " + stockId));
            return 0;
        }
        data.addSupply(stockId, amount);
        src.method_45068(class_2561.method_43470("\u00a7a\u2714 Injected " + amount + " supply into " + stockId));
        return 1;
    }

    /**
     * Same flow as injectSupply, but routed to data.addDemand.
     */
    private static int injectDemand(class_2168 src, String stockId, float amount) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        if (data.getStock(stockId) == null) {
            src.method_45068(class_2561.method_43470("\u00a7cStock not found: " + stockId));
            return 0;
        }
        data.addDemand(stockId, amount);
        src.method_45068(class_2561.method_43470("\u00a7a\u2714 Injected " + amount + " demand into " + stockId));
        return 1;
    }

    /**
     * The current active events are passed to the generator before a new one is picked. When it
     * returns null, nothing is added and no message is sent, yet the command still returns 1.
     */
    private static int triggerEvent(class_2168 src) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        MarketSavedData.MarketEvent event = WorldEventGenerator.generateRandomEvent(data.getActiveEvents());
        if (event != null) {
            // The new event is appended to the live list returned by getActiveEvents, which is the
            // same list that showPrices counts.
            data.getActiveEvents().add(event);
            data.method_80();
            src.method_45068(class_2561.method_43470("\u00a76\u00a7l[Market Event] \u00a7e" + event.description
                    + " \u00a77(Duration: " + event.ticksRemaining + " ticks)"));
        }
        return 1;
    }

    // ================================================================
    // DIGITAL SPEC COIN COMMANDS
    // ================================================================

    private static int setInterval(class_2168 src, int ticks) {
        // The interval is limited to 20 to 240,000 game ticks by the command tree, which is 1 to
        // 12,000 seconds in the reply.
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        data.setMarketTickInterval(ticks);
        data.method_80();
        src.method_45068(class_2561.method_43470("\u00a7a\u2714 Market tick interval set to " + ticks
                + " game ticks (" + (ticks / 20) + " seconds)"));
        src.method_45068(class_2561.method_43470(
                "\u00a78Note: Digital Spec coins roll per IN-GAME DAY (sleep//time set), not per market tick: the interval only affects their graph cadence. Use /market rollcoins to force rolls."));
        return 1;
    }

    /**
     * Forces days volatility rolls on every coin in COIN_ORDER, saves, and then returns the result
     * of showCoins, so the caller sees the new prices at once.
     */
    private static int rollCoins(class_2168 src, int days) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        // A new unseeded Random is made on each call, so repeating the same command gives
        // different outcomes.
        Random rng = new Random();
        for (String coinId : DigitalSpec.COIN_ORDER) {
            MarketSavedData.CoinState coin = data.getOrCreateCoin(coinId);
            // Coins for which getOrCreateCoin returns null are skipped.
            if (coin == null) continue;
            DigitalSpec.CoinDef def = DigitalSpec.byId(coinId);
            // d counts from 1 within this call only, so the crash schedule restarts on every
            // command. A single-day roll qualifies for a crash only when BLACK_SWAN_INTERVAL_DAYS
            // is 1.
            for (int d = 1; d <= days; d++) {
                // Crash roll first (every third day only), then the normal drift.
                coin.dayVolume = 0f;
                // dayVolume is cleared on every simulated day, whichever branch runs. A day can
                // crash only when d is a multiple of BLACK_SWAN_INTERVAL_DAYS, and then only with
                // probability BLACK_SWAN_CHANCE. The crash sets the price to the fixed
                // BLACK_SWAN_PRICE.
                if (d % DigitalSpec.BLACK_SWAN_INTERVAL_DAYS == 0 && rng.nextFloat() < DigitalSpec.BLACK_SWAN_CHANCE) {
                    coin.currentPrice = DigitalSpec.BLACK_SWAN_PRICE; // rare crash
                } else {
                    // Each normal day feeds the previous day's price into nextPrice, so several
                    // days chain on one another, and the new price is then pushed into the coin's
                    // history.
                    coin.currentPrice = DigitalSpec.nextPrice(def, coin.currentPrice, rng);
                    coin.pushHistory();
                }
            }
        }
        data.method_80();
        src.method_45068(class_2561.method_43470("\u00a7a\u2714 Forced " + days
                + " volatility day(s) on all Digital Spec coins."));
        return showCoins(src);
    }

    /**
     * Lists the coins in COIN_ORDER, and getOrCreateCoin means any coin state not yet stored in
     * data is obtained on first display. The DEM line before the loop is fixed text and reads
     * nothing from data.
     */
    private static int showCoins(class_2168 src) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        src.method_45068(class_2561.method_43470("\u00a76\u00a7l=== Digital Specs ==="));
        src.method_45068(class_2561.method_43470("\u00a7bDEM \u00a77(Digital Emerald) \u00a7b1.00 PEG"));
        for (String coinId : DigitalSpec.COIN_ORDER) {
            DigitalSpec.CoinDef def = DigitalSpec.byId(coinId);
            MarketSavedData.CoinState c = data.getOrCreateCoin(coinId);
            // A coin with no definition or no state is left out of the list.
            if (def == null || c == null) continue;
            float ch = c.getPercentChange();
            // As with stocks, zero change counts as rising and gets the up arrow and "+".
            String arrow = ch >= 0 ? "\u00a7a\u25B2+" : "\u00a7c\u25BC";
            // Circulating supply is cast to long, dropping any fraction before grouping, and
            // def.maxSupply() must be an integral type for the %,d conversion. For example,
            // 1234567.8 circulating shows as "1,234,567".
            src.method_45068(class_2561.method_43470("\u00a76" + def.ticker()
                    + " \u00a77(" + def.name() + ") \u00a7f" + fmtDem(c.currentPrice) + " DEM "
                    + arrow + String.format("%.1f%%", ch)
                    + " \u00a78supply " + String.format("%,d", (long) c.circulating)
                    + "/" + String.format("%,d", def.maxSupply())));
        }
        src.method_45068(class_2561.method_43470(
                "\u00a77/market buy|sell <ticker|dem> <qty>: coins settle in DEM."));
        return 1;
    }

    /**
     * Prices of 1 or more get two decimals and smaller ones get four, so cheap coins do not show
     * as "0.00". For example, 12.3456 gives "12.35" and 0.012345 gives "0.0123"; negative values
     * also take the four-decimal branch.
     */
    private static String fmtDem(float v) {
        return v >= 1f ? String.format("%.2f", v) : String.format("%.4f", v);
    }

    /**
     * Resets only stocks that have runtime state, restoring each one's price, momentum,
     * accumulators and whole history to its base. Coin prices and player holdings are left
     * unchanged.
     */
    private static int resetMarket(class_2168 src) {
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        for (var entry : Commodity.getAllStocks().entrySet()) {
            MarketSavedData.StockState state = data.getStock(entry.getKey());
            if (state != null) {
                state.currentPrice = entry.getValue().basePrice;
                state.momentum = 0f;
                state.supplyAccumulator = 0f;
                state.demandAccumulator = 0f;
                // Every history slot is set to the base price, so after a reset the sparkline is
                // flat and each stock's percent change no longer reflects trading before the
                // reset.
                for (int i = 0; i < state.priceHistory.length; i++) {
                    state.priceHistory[i] = entry.getValue().basePrice;
                }
            }
        }
        // Active events are cleared in place on the live list, so showPrices reports zero events
        // afterwards.
        data.getActiveEvents().clear();
        data.setMarketActivated(true); // mark the market as activated after an explicit reset
        data.method_80();
        src.method_45068(class_2561.method_43470("\u00a7a\u2714 Market data reset to defaults. All prices restored to base."));
        return 1;
    }

    /**
     * Admin give: grants real positions (not items). {stock} is a stock id;
     * 'dem' credits the DEM wallet; a Digital Spec ticker mints virtual coins
     * straight to the holder's account. Coins respect each spec's maximum supply:
     * grants are clamped to what remains and refused outright when the supply
     * is exhausted.
     */
    private static int giveShares(class_2168 src, String playerName, String stockId, float qty) {
        // The target is looked up by exact name among online players, and an offline or unknown
        // name gets the error and returns 0.
        class_3222 target = src.method_9211().method_3760().method_14566(playerName);
        if (target == null) {
            src.method_45068(class_2561.method_43470("\u00a7cPlayer not found: " + playerName));
            return 0;
        }
        MarketSavedData data = MarketSavedData.get(src.method_9211().method_30002());
        // The DEM grant writes the new balance straight into the "dem_wallet" holding. It reads
        // getDemBalance first and adds qty, so 10.5 plus 4 stores 14.5. There is no supply limit
        // on this path.
        if ("dem".equalsIgnoreCase(stockId)) {
            float bal = PlayerPortfolio.getDemBalance(target);
            PlayerPortfolio.setHoldings(target, "dem_wallet", bal + qty);
            src.method_45068(class_2561.method_43470("\u00a7b\u2714 Gave " + playerName + " "
                    + String.format("%.2f", qty) + " DEM (wallet: " + String.format("%.2f", bal + qty) + ")"));
            return 1;
        }
        DigitalSpec.CoinDef cdef = DigitalSpec.byId(stockId.toLowerCase());
        if (cdef != null) {
            MarketSavedData.CoinState coin = data.getOrCreateCoin(cdef.id());
            // Remaining supply is computed in double. If circulating already exceeds maxSupply,
            // available is negative and Math.max clamps it to 0.
            double available = cdef.maxSupply() - coin.circulating;
            // For example, maxSupply 1,000,000 with 999,900 circulating and qty 500 gives
            // available 100, so 100 coins are granted and the reply adds the clamped note.
            float grant = (float) Math.min(qty, Math.max(0.0, available));
            // A grant below 0.0001 counts as exhausted, so a supply with only a tiny float
            // remainder is refused with 0 and nothing is changed.
            if (grant < 0.0001f) {
                src.method_45068(class_2561.method_43470(
                        "\u00a7c\u2718 " + cdef.ticker() + " supply exhausted: nothing to give."));
                return 0;
            }
            // Coin holdings are stored under "coin_" followed by the coin id, using the same
            // getHoldings and setHoldings pair as stocks. The grant is added to the existing
            // amount, not written over it.
            String key = "coin_" + cdef.id();
            PlayerPortfolio.setHoldings(target, key,
                    PlayerPortfolio.getHoldings(target, key) + grant);
            // Circulating supply rises by the same grant credited to the player, which keeps the
            // next available calculation in line with what has been handed out.
            coin.circulating += grant;
            data.method_80();
            src.method_45068(class_2561.method_43470("\u00a7a\u2714 Gave " + playerName + " "
                    + String.format("%,.0f", grant) + " " + cdef.ticker()
                    + (grant < qty ? " \u00a77(clamped to remaining supply)" : "")));
            return 1;
        }
        // Stock grants are checked against Commodity definitions, not runtime state, and like the
        // DEM path they do not call method_80.
        if (Commodity.getStock(stockId) == null) {
            src.method_45068(class_2561.method_43470("\u00a7cStock not found: " + stockId));
            return 0;
        }
        // The grant adds to the player's current holdings, so giving 2.5 to a holder of 1.0 stores
        // 3.5.
        float current = PlayerPortfolio.getHoldings(target, stockId);
        PlayerPortfolio.setHoldings(target, stockId, current + qty);
        src.method_45068(class_2561.method_43470("\u00a7a\u2714 Gave " + String.format("%.2f", qty)
                + " " + stockId + " shares to " + playerName));
        return 1;
    }

    /**
     * Stores the broadcast preference on the player through PlayerPortfolio.persistedRoot, and
     * only a class_3222 source can change it.
     */
    private static int setBroadcast(class_2168 src, boolean on) {
        if (!(src.method_9228() instanceof class_3222 player)) {
            src.method_45068(class_2561.method_43470("\u00a7cMust be a player."));
            return 0;
        }
        if (on) {
            // Turning broadcasts on writes the MarketBroadcastOn key with the value true.
            PlayerPortfolio.persistedRoot(player).method_10556("MarketBroadcastOn", true);
            src.method_45068(class_2561.method_43470("\u00a7a\u2714 Market broadcasts enabled."));
        } else {
            // Turning broadcasts off removes the key rather than writing false, so the player's
            // root keeps no entry for it.
            PlayerPortfolio.persistedRoot(player).method_10551("MarketBroadcastOn");
            src.method_45068(class_2561.method_43470("\u00a7a\u2714 Market broadcasts disabled."));
        }
        return 1;
    }
}
