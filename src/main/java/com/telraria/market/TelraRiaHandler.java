/*
 * Handles the server side of a market terminal block. Right-clicking a terminal stores its
 * position for that player and opens a MarketMenu, and the client then sends the payload records
 * declared here. Each record has its own type id, codec and, if it comes from the client, a
 * handleServer method. Every handleServer first requires the player's open menu to be a MarketMenu
 * and passes the shared throttled check. It then hands the work to PlayerPortfolio,
 * DividendManager, SavingsManager, ItemInvestment, MoneyManAI or ChatTagManager, asks the menu to
 * refresh its player data, and replies in chat or with a response payload. Two per-player maps
 * hold shared state: the terminal position and the tick of the last accepted packet, and onLogout
 * clears both.
 */
package com.telraria.market;

import com.telraria.TelraRiaCommon;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2658;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_747;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public class TelraRiaHandler {
    /**
     * Maps a player UUID to the terminal block that player last right-clicked. It is written in
     * onRightClickBlock, read through getTerminalPos and removed in onLogout.
     */
    private static final Map<UUID, class_2338> TERMINAL_POS = new ConcurrentHashMap<>();

    /**
     * Returns null for a player who has not opened a terminal since login, or whose entry was
     * removed at logout.
     */
    public static class_2338 getTerminalPos(UUID player) { return TERMINAL_POS.get(player); }

    /**
     * Returns false only when the block is not a market terminal, so the click falls through to
     * other handling. For a terminal it returns true for both hands, but only the hand value
     * checked below opens the menu, so a call for the other hand is consumed without opening a
     * second menu.
     */
    public static boolean onRightClickBlock(class_3222 player, class_2338 pos, class_1268 hand) {
        class_2680 state = player.method_51469().method_8320(pos);
        if (!state.method_27852(TelraRiaCommon.MARKET_TERMINAL)) return false;
        if (hand != class_1268.field_5808) return true;
        // The position is recorded before the menu opens, so getTerminalPos already returns it
        // while that menu is in use.
        TERMINAL_POS.put(player.method_5667(), pos.method_10062());
        // The menu factory captures pos and builds the MarketMenu with it, under the title "Market
        // Terminal".
        player.method_17355(new class_747(
            (id, inv, p) -> new MarketMenu(id, inv, pos),
            class_2561.method_43470("Market Terminal")
        ));
        return true;
    }

    // ============================================================
    // Rate limiting — tick-based cooldowns (no System.currentTimeMillis)
    // ============================================================
    private static final Map<UUID, Long> LAST_PACKET = new ConcurrentHashMap<>();
    private static final long PACKET_GAP_TICKS = 2L; // 2 ticks = 0.1 second minimum between packets
    /**
     * Upper bound on the characters decoded for a MoneyManPacket query.
     */
    private static final int MAX_QUERY_CHARS = 256;

    // 15 free consultations per in-game day
    private static final int FREE_CONSULTATIONS = 15;

    /**
     * Returns true to drop a packet when fewer than PACKET_GAP_TICKS ticks have passed since the
     * player's last accepted packet. Only accepted packets update the stored tick, so a burst of
     * rapid packets does not keep extending the wait. Example: a packet accepted at tick 100, then
     * one at 101 is dropped (gap 1), and one at 102 is accepted. The map is keyed only by player,
     * so every payload type here shares one cooldown.
     */
    private static boolean throttled(class_3222 player) {
        long now = player.method_51469().method_8510();
        Long prev = LAST_PACKET.get(player.method_5667());
        // A negative difference, such as after the player moves to a world whose clock is behind
        // the stored tick, is also below the gap and is dropped.
        if (prev != null && (now - prev) < PACKET_GAP_TICKS) return true;
        LAST_PACKET.put(player.method_5667(), now);
        return false;
    }

    /**
     * Without this call, both maps would keep one entry for every player ever seen.
     */
    public static void onLogout(UUID player) {
        LAST_PACKET.remove(player);
        TERMINAL_POS.remove(player);
    }

    /**
     * Wraps the payload in a server-to-client custom payload packet and sends it over the player's
     * network handler. It is used for MoneyMan replies and for shop sync.
     */
    public static void sendToPlayer(class_3222 player, class_8710 payload) {
        player.field_13987.method_14364(new class_2658(payload));
    }

    // ============================================================
    // MarketTradePacket
    // ============================================================
    public record MarketTradePacket(String stockId, int quantity, boolean isBuy) implements class_8710 {
        /**
         * Type id market_terminal:market_trade. method_56479 returns this so that incoming
         * payloads are matched to this codec.
         */
        public static final class_8710.class_9154<MarketTradePacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("market_terminal", "market_trade"));

        /**
         * Hand-written codec: decode must read the fields in the same order encode writes them,
         * which is string, then int, then boolean.
         */
        public static final class_9139<class_2540, MarketTradePacket> CODEC =
            new class_9139<>() {
                @Override
                public MarketTradePacket decode(class_2540 buf) {
                    return new MarketTradePacket(buf.method_19772(), buf.readInt(), buf.readBoolean());
                }
                @Override
                public void encode(class_2540 buf, MarketTradePacket pkt) {
                    buf.method_10814(pkt.stockId); buf.method_53002(pkt.quantity); buf.method_52964(pkt.isBuy);
                }
            };

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }

        /**
         * quantity arrives in tenths of a unit. The checks run in order: menu, throttle, then
         * server world, and any failure returns silently with no chat reply.
         */
        public void handleServer(class_3222 player) {
            if (!(player.field_7512 instanceof MarketMenu)) return;
            if (throttled(player)) return;
            if (!(player.method_51469() instanceof class_3218 serverLevel)) return;
            MarketSavedData data = MarketSavedData.get(serverLevel);
            PlayerPortfolio.TradeResult result;
            // Routing by stockId: "dem_convert" moves emeralds, the "coin_" and "fund_" prefixes
            // pick coin and fund trades on the stripped id, and anything else is a share trade on
            // the full id.
            if ("dem_convert".equals(stockId)) {
                // quantity*10 for display encoding — emerald count = quantity/10
                int emeralds = Math.max(1, quantity / 10);
                result = isBuy ? PlayerPortfolio.depositDem(player, emeralds, data) : PlayerPortfolio.withdrawDem(player, emeralds, data);
            } else if (stockId.startsWith("coin_")) {
                // substring(5) drops the five-character prefix, so "coin_abc" becomes "abc"; the
                // next branch does the same for "fund_".
                String coinId = stockId.substring(5);
                // Dividing by 10f keeps the fraction: quantity 25 trades 2.5 units, whereas
                // integer division would give 2.
                result = isBuy ? PlayerPortfolio.buyCoin(player, coinId, quantity / 10f, data) : PlayerPortfolio.sellCoin(player, coinId, quantity / 10f, data);
            } else if (stockId.startsWith("fund_")) {
                String sectorId = stockId.substring(5);
                result = isBuy ? PlayerPortfolio.buyFund(player, sectorId, quantity / 10f, data) : PlayerPortfolio.sellFund(player, sectorId, quantity / 10f, data);
            } else {
                result = isBuy ? PlayerPortfolio.buyShares(player, stockId, quantity / 10f, data) : PlayerPortfolio.sellShares(player, stockId, quantity / 10f, data);
            }
            // The menu is refreshed whether or not the trade succeeded.
            if (player.field_7512 instanceof MarketMenu m) m.invalidatePlayerData();
            if (result.success) {
                String action = isBuy ? "Bought" : "Sold";
                // sharesTraded is shown to one decimal place, and the message uses the full
                // stockId, including any prefix.
                player.method_64398(class_2561.method_43470("§a✔ " + action + " " + String.format("%.1f", result.sharesTraded) + " " + stockId + " for §a" + result.emeraldsTraded + "e"));
            } else {
                player.method_64398(class_2561.method_43470("§c✘ " + result.message));
            }
        }
    }

    // ============================================================
    // DividendCollectPacket
    // ============================================================
    public record DividendCollectPacket() implements class_8710 {
        /**
         * Type id market_terminal:dividend_collect.
         */
        public static final class_8710.class_9154<DividendCollectPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("market_terminal", "dividend_collect"));

        /**
         * The packet has no fields, so the codec is built around one shared instance: nothing is
         * written, and decoding returns that instance.
         */
        public static final class_9139<class_2540, DividendCollectPacket> CODEC =
            class_9139.method_56431(new DividendCollectPacket());

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }

        public void handleServer(class_3222 player) {
            if (!(player.field_7512 instanceof MarketMenu)) return;
            if (throttled(player)) return;
            // Returns one display line per collected dividend; an empty list means nothing was
            // pending.
            List<String> collected = DividendManager.collectDividends(player);
            if (player.field_7512 instanceof MarketMenu m) m.invalidatePlayerData();
            if (!collected.isEmpty()) {
                player.method_64398(class_2561.method_43470("§a§l✔ Dividends Collected:"));
                for (String item : collected) {
                    player.method_64398(class_2561.method_43470("  §a" + item));
                }
            } else {
                player.method_64398(class_2561.method_43470("§7No dividends pending. Dividends accrue every 3 market ticks."));
            }
        }
    }

    // ============================================================
    // SavingsPacket — action: 0=depositReg, 1=withdrawReg,
    //                          2=depositLim, 3=withdrawLim
    // ============================================================
    public record SavingsPacket(int action, int amount) implements class_8710 {
        public static final class_8710.class_9154<SavingsPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("market_terminal", "savings"));

        /**
         * action and amount are written as two ints and read back in the same order.
         */
        public static final class_9139<class_2540, SavingsPacket> CODEC =
            class_9139.method_56437(
                (buf, pkt) -> { buf.method_53002(pkt.action); buf.method_53002(pkt.amount); },
                buf -> new SavingsPacket(buf.readInt(), buf.readInt())
            );

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }

        public void handleServer(class_3222 player) {
            if (!(player.field_7512 instanceof MarketMenu)) return;
            if (throttled(player)) return;
            // Only codes 0 to 3 reach SavingsManager. Any other value produces an error message
            // and touches no savings. The string the manager returns is sent to chat unchanged.
            String result = switch (action) {
                case 0 -> SavingsManager.depositRegular(player, amount);
                case 1 -> SavingsManager.withdrawRegular(player, amount);
                case 2 -> SavingsManager.depositLimited(player, amount);
                case 3 -> SavingsManager.withdrawLimited(player, amount);
                default -> "§cInvalid action.";
            };
            if (player.field_7512 instanceof MarketMenu m) m.invalidatePlayerData();
            player.method_64398(class_2561.method_43470(result));
        }
    }

    // ============================================================
    // InvestPacket
    // ============================================================
    public record InvestPacket(String stockId, int maxItems) implements class_8710 {
        public static final class_8710.class_9154<InvestPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("market_terminal", "invest"));

        public static final class_9139<class_2540, InvestPacket> CODEC =
            class_9139.method_56437(
                (buf, pkt) -> { buf.method_10814(pkt.stockId); buf.method_53002(pkt.maxItems); },
                buf -> new InvestPacket(buf.method_19772(), buf.readInt())
            );

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }

        public void handleServer(class_3222 player) {
            if (!(player.field_7512 instanceof MarketMenu)) return;
            if (throttled(player)) return;
            if (!(player.method_51469() instanceof class_3218 serverLevel)) return;

            MarketSavedData data = MarketSavedData.get(serverLevel);
            // invest returns the chat message itself; maxItems is passed through without any check
            // here.
            String result = ItemInvestment.invest(player, stockId, maxItems, data);

            if (player.field_7512 instanceof MarketMenu m) m.invalidatePlayerData();
            player.method_64398(class_2561.method_43470(result));
        }
    }

    // ============================================================
    // MoneyManPacket — MoneyMan AI consultation
    // ============================================================
    public record MoneyManPacket(String queryText) implements class_8710 {
        /**
         * Type id market_terminal:moneyman.
         */
        public static final class_8710.class_9154<MoneyManPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("market_terminal", "moneyman"));
        /**
         * Decoding reads at most MAX_QUERY_CHARS characters of query text.
         */
        public static final class_9139<class_2540, MoneyManPacket> CODEC =
            class_9139.method_56437(
                (buf, pkt) -> buf.method_10814(pkt.queryText),
                buf -> new MoneyManPacket(buf.method_10800(MAX_QUERY_CHARS))
            );
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }

        public void handleServer(class_3222 player) {
            if (!(player.field_7512 instanceof MarketMenu)) return;
            if (throttled(player)) return;
            if (!(player.method_51469() instanceof class_3218 serverLevel)) return;
            MarketSavedData data = MarketSavedData.get(serverLevel);

            // --- Gate: player must own at least one stock ---
            boolean ownsStock = false;
            // Stops at the first stock with holdings above zero. Only the keys of
            // Commodity.getAllStocks are checked, so coin and fund holdings do not open the gate.
            for (String sid : Commodity.getAllStocks().keySet()) {
                if (PlayerPortfolio.getHoldings(player, sid) > 0) { ownsStock = true; break; }
            }
            if (!ownsStock) {
                sendToPlayer(player, new MoneyManResponsePacket(
                    "You need to own at least one stock to talk to me, " + pick("pal", "bud", "guy", "kid", "bozo", "buster") + ". " +
                    "Go buy something first. I don't give advice to spectators."
                ));
                return;
            }

            // --- Check daily quota ---
            class_2487 pd = PlayerPortfolio.persistedRoot(player);
            // Day index from the world time divided by 24000: a time of 50000 gives day 2.
            long currentDay = serverLevel.method_8532() / 24000L;
            // The default of -1 means a player with no stored day always takes the new-day branch
            // on their first consultation.
            long lastDay = pd.method_68080("MoneyManDay", -1L);
            int usageCount = pd.method_68083("MoneyManCount", 0);
            boolean warned = pd.method_68566("MoneyManWarned", false);

            // On a new day only the day and warned flag are written here. The count is written
            // in the warning branch or just before the answer below.
            if (currentDay != lastDay) {
                usageCount = 0; warned = false;
                pd.method_10544("MoneyManDay", currentDay);
                pd.method_10556("MoneyManWarned", false);
            }

            // Trace: requests 1 to 15 see counts 0 to 14 and are answered free. Request 16 sees 15
            // and only gets the warning. From request 17 on, warned is true, so each answer costs
            // 100e and the count goes on to 17, 18 and so on.
            if (usageCount >= FREE_CONSULTATIONS) {
                if (!warned) {
                    // First over-limit: warn, don't charge
                    pd.method_10556("MoneyManWarned", true);
                    // The warning returns before the count is written below, so it stores the
                    // incremented count itself (16 after the warning).
                    pd.method_10569("MoneyManCount", usageCount + 1);
                    sendToPlayer(player, new MoneyManResponsePacket(
                        "Whoa whoa whoa, " + pick("pal", "bud", "kid", "bozo") + ". " +
                        "You've used up your " + FREE_CONSULTATIONS + " free consultations for today. " +
                        "Any further discourse will cost you 100 emeralds per question. " +
                        "My time is valuable. My wisdom? Priceless. But I'll settle for 100e."
                    ));
                    return;
                }
                // Subsequent: charge 100e, answer the question
                int emeralds = PlayerPortfolio.countEmeralds(player);
                // Refusing for lack of emeralds returns before the count is written, so a refused
                // request adds nothing to the count.
                if (emeralds < 100) {
                    sendToPlayer(player, new MoneyManResponsePacket(
                        "That'll be 100e, " + pick("pal", "bud", "kid", "bozo") + ". " +
                        "And you've got " + emeralds + "e. " +
                        "Come back when you can afford my premium consultation rate."
                    ));
                    return;
                }
                // Take 100e; the warned flag stays set for the rest of the day
                PlayerPortfolio.removeEmeraldsPublic(player, 100);
                // Refreshes the menu so it shows the balance after the 100e is taken.
                if (player.field_7512 instanceof MarketMenu m) m.invalidatePlayerData();
            }

            // Reached by free and paid answers alike; the only early returns are the gate, the
            // warning and the refusal.
            pd.method_10569("MoneyManCount", usageCount + 1);

            // Proceed with normal consultation
            MoneyManAI.Query query = MoneyManAI.classify(queryText);
            MoneyManAI.Response response = MoneyManAI.generateResponse(query, player, data);
            sendToPlayer(player, new MoneyManResponsePacket(response.text()));
        }

        private static String pick(String... options) {
            // Builds a new Random on each call. options must not be empty or nextInt throws; every
            // caller here passes at least four.
            return options[new Random().nextInt(options.length)];
        }
    }

    // ============================================================
    // MoneyManResponsePacket — network response with AI text
    // ============================================================
    public record MoneyManResponsePacket(String responseText) implements class_8710 {
        /**
         * Type id market_terminal:moneyman_resp.
         */
        public static final class_8710.class_9154<MoneyManResponsePacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("market_terminal", "moneyman_resp"));
        /**
         * Both encode and decode use the same 2048-character limit, so any text the server sends
         * fits what the client accepts.
         */
        public static final class_9139<class_2540, MoneyManResponsePacket> CODEC =
            class_9139.method_56437(
                (buf, pkt) -> buf.method_10788(pkt.responseText, 2048),
                buf -> new MoneyManResponsePacket(buf.method_10800(2048))
            );
        /**
         * Sent only from server to client, so it has no handleServer.
         */
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    // ============================================================
    // ShopPurchasePacket — action: "buy", "equip", "unequip"
    // ============================================================
    public record ShopPurchasePacket(String action, String itemId) implements class_8710 {
        /**
         * Type id market_terminal:shop_buy.
         */
        public static final class_8710.class_9154<ShopPurchasePacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("market_terminal", "shop_buy"));
        /**
         * Two strings are written and read in order: action, then itemId.
         */
        public static final class_9139<class_2540, ShopPurchasePacket> CODEC =
            class_9139.method_56437(
                (buf, pkt) -> { buf.method_10814(pkt.action); buf.method_10814(pkt.itemId); },
                buf -> new ShopPurchasePacket(buf.method_19772(), buf.method_19772())
            );
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }

        public void handleServer(class_3222 player) {
            if (!(player.field_7512 instanceof MarketMenu)) return;
            if (throttled(player)) return;
            // "sync" and any unknown action do nothing in this switch but still get the refresh
            // and the sync after it, which lets the client request fresh shop state.
            switch (action) {
                case "buy" -> {
                    String result = ChatTagManager.purchaseTag(player, itemId);
                    player.method_64398(class_2561.method_43470(result));
                }
                case "equip" -> {
                    // Equipping a tag the player does not own is ignored without a message. The
                    // confirmation is shown only when TAGS has a definition for the id.
                    if (ChatTagManager.ownsTag(player, itemId)) {
                        ChatTagManager.setActiveTag(player, itemId);
                        ChatTagManager.TagDef tag = ChatTagManager.TAGS.get(itemId);
                        if (tag != null)
                            player.method_64398(class_2561.method_43470("§aEquipped " + tag.colorCode() + "[" + tag.displayName() + "]"));
                    }
                }
                case "unequip" -> {
                    // An empty string as the active tag means no tag is equipped.
                    ChatTagManager.setActiveTag(player, "");
                    player.method_64398(class_2561.method_43470("§7Tag unequipped."));
                }
                case "sync" -> {} // just refresh the sync
                default -> {}
            }
            // Refresh the menu data
            if (player.field_7512 instanceof MarketMenu m) m.invalidatePlayerData();
            // Send sync packet so screen updates
            sendShopSync(player);
        }
    }

    /**
     * Builds a comma-joined list of owned tag ids in TAGS key order, for example "red,gold". It is
     * an empty string when nothing is owned, and is sent along with the current active tag.
     */
    public static void sendShopSync(class_3222 player) {
        // Build owned tags string
        StringBuilder owned = new StringBuilder();
        for (String tagId : ChatTagManager.TAGS.keySet()) {
            if (ChatTagManager.ownsTag(player, tagId)) {
                // Adds a comma only before the second and later entries, so there is no leading or
                // trailing comma.
                if (!owned.isEmpty()) owned.append(",");
                owned.append(tagId);
            }
        }
        String active = ChatTagManager.getActiveTag(player);
        sendToPlayer(player, new ShopSyncPacket(owned.toString(), active));
    }

    /** Called when a player logs in — sends their owned tags and active tag. */
    public static void onPlayerLoggedIn(class_3222 player) {
        // Sends the login sync so the client knows owned and active tags before any shop request.
        sendShopSync(player);
    }

    // ============================================================
    // ShopSyncPacket — server→client: owned tags + active tag
    // ============================================================
    public record ShopSyncPacket(String ownedTags, String activeTag) implements class_8710 {
        /**
         * Type id market_terminal:shop_sync.
         */
        public static final class_8710.class_9154<ShopSyncPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("market_terminal", "shop_sync"));
        /**
         * Two strings are written and read in order: ownedTags, then activeTag.
         */
        public static final class_9139<class_2540, ShopSyncPacket> CODEC =
            class_9139.method_56437(
                (buf, pkt) -> { buf.method_10814(pkt.ownedTags); buf.method_10814(pkt.activeTag); },
                buf -> new ShopSyncPacket(buf.method_19772(), buf.method_19772())
            );
        /**
         * Sent only from server to client, so it has no handleServer.
         */
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }
}
