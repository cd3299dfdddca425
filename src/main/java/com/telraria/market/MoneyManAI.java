/*
 * Turns a player's typed question into a Query and then into one reply string for the terminal.
 * classify reduces the text to lower-case padded words and matches them against keyword lists and
 * the Commodity catalogue in a fixed priority: portfolio words, a named stock, sectors, hot words,
 * a bare advice verb, and finally ticker-like tokens. generateResponse sends each intent to one
 * answer builder, which reads MarketSavedData and PlayerPortfolio, and then caps the result. The
 * only shared state is the static Random that picks nicknames.
 */
package com.telraria.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_3222;

/**
 * Money Man, the terminal's advisor. {@link #classify} sorts a free-text question into one of a
 * few intents and picks out the stock or sector it names; {@link #generateResponse} answers it
 * from the live market and the asking player's portfolio, in Money Man's voice.
 */
public class MoneyManAI {

    /** MoneyManResponsePacket reads at most 2048 characters. */
    private static final int MAX_REPLY_CHARS = 2048;
    /** Percent above or below the player's reference price that turns HOLD into SELL or BUY. */
    private static final float SELL_ABOVE = 10f, BUY_BELOW = -10f;
    /** Momentum lives in [-1, 1] and usually moves by a few hundredths per market tick. */
    private static final float MOMENTUM_EDGE = 0.02f;
    /**
     * Shared by every call, and pet() draws a fresh nickname each time, so two identical questions
     * can get differently worded replies.
     */
    private static final Random RNG = new Random();

    private static final String[] PORTFOLIO_WORDS = {"am i doing", "how m i doing", "portfolio", "net worth", "networth", "balance"};
    /**
     * Also used by wordAfterVerb to locate the verb; through the plural rule in mentions, "sells"
     * and "buys" count as well.
     */
    private static final String[] ADVICE_WORDS = {"sell", "buy", "dump", "hold"};
    private static final String[] SECTOR_WORDS = {"sector", "industry", "industries"};
    private static final String[] HOT_WORDS = {"hot", "mover", "trending", "gainer", "top"};
    /** Words skipped when guessing which name follows "sell"/"buy". */
    private static final List<String> FILLER = List.of("my", "some", "all", "the", "a", "an", "any", "more",
        "of", "off", "it", "or", "and", "now", "i", "should", "what", "today", "shares", "stock");

    public enum Intent { HOT, STOCK, ADVICE, SECTOR, PORTFOLIO, GENERAL }

    /**
     * A classified question. stockId and sectorId are catalogue ids or null; unknownName is a
     * name the player asked about that the catalogue does not list, or null.
     */
    public record Query(Intent intent, String stockId, String sectorId, String unknownName) {}

    public record Response(String text) {}

    public static Query classify(String text) {
        String raw = text == null ? "" : text;
        String n = normalize(raw);
        String stock = findStock(n);
        String sector = findSector(n);
        boolean advice = anyOf(n, ADVICE_WORDS);
        if (anyOf(n, PORTFOLIO_WORDS)) return new Query(Intent.PORTFOLIO, null, null, null);
        if (stock != null) return new Query(advice ? Intent.ADVICE : Intent.STOCK, stock, null, null);
        // A sector word without a recognised sector still gives SECTOR with a null sectorId, so
        // "best sector" gets only the best/worst summary.
        if (sector != null || anyOf(n, SECTOR_WORDS)) return new Query(Intent.SECTOR, null, sector, null);
        if (anyOf(n, HOT_WORDS)) return new Query(Intent.HOT, null, null, null);
        // "should I sell X" with an X the catalogue doesn't list
        if (advice) return new Query(Intent.ADVICE, null, null, wordAfterVerb(n));
        // The raw text is used here because tickerLike depends on case. For example, "what about
        // ABC" yields STOCK with unknownName "abc", which generateResponse answers through
        // unknown().
        String ticker = tickerLike(raw);
        if (ticker != null) return new Query(Intent.STOCK, null, null, ticker);
        return new Query(Intent.GENERAL, null, null, null);
    }

    /**
     * STOCK and ADVICE fall back to unknown() whenever classify found no catalogue id, so stock()
     * and advice() always receive a non-null id.
     */
    public static Response generateResponse(Query q, class_3222 player, MarketSavedData data) {
        String text = switch (q.intent()) {
            case HOT -> hot(data);
            case STOCK -> q.stockId() == null ? unknown(q.unknownName()) : stock(q.stockId(), player, data);
            case ADVICE -> q.stockId() == null ? unknown(q.unknownName()) : advice(q.stockId(), player, data);
            case SECTOR -> sectors(q.sectorId(), data);
            case PORTFOLIO -> portfolio(player, data);
            default -> "I talk money, " + pet() + ", not small talk. Try §e\"what's hot\"§f, a stock like §e\"iron\"§f, "
                + "§e\"should I sell diamond\"§f, §e\"best sector\"§f or §e\"how am I doing\"§f.";
        };
        // Keeps MAX_REPLY_CHARS - 3 characters and appends "...". A 3000-character reply becomes
        // 2045 characters plus "..." = 2048, or 2047 when the cut lands right after a § that gets
        // dropped.
        if (text.length() > MAX_REPLY_CHARS) {
            text = text.substring(0, MAX_REPLY_CHARS - 3);
            // Don't leave a dangling colour prefix before the ellipsis.
            if (text.endsWith("§")) text = text.substring(0, text.length() - 1);
            text += "...";
        }
        return new Response(text);
    }

    // --- Answers ---

    private static String hot(MarketSavedData data) {
        // Copied into a list so it can be sorted without touching the market's own map.
        List<Map.Entry<String, MarketSavedData.StockState>> all = new ArrayList<>(data.getAllStocks().entrySet());
        if (all.isEmpty()) return "The board's empty, " + pet() + ". No market, no movers.";
        // Sorted by percent change, highest first, so index 0 is the top gainer and the last entry
        // the biggest loser.
        all.sort((a, b) -> Float.compare(b.getValue().getPercentChange(), a.getValue().getPercentChange()));
        // If even the top entry did not rise, no stock did.
        if (all.get(0).getValue().getPercentChange() <= 0) {
            return "Nothing's hot, " + pet() + ". Whole board's flat or red. Sit tight and keep your powder dry.";
        }
        StringBuilder sb = new StringBuilder("Hot off the tape, " + pet() + ": ");
        // Takes the first three entries after the sort, or all of them when fewer exist.
        for (int i = 0; i < Math.min(3, all.size()); i++) {
            if (i > 0) sb.append(", ");
            sb.append(quote(all.get(i).getKey(), all.get(i).getValue()));
        }
        Map.Entry<String, MarketSavedData.StockState> dog = all.get(all.size() - 1);
        // The last entry is added only when it actually fell.
        if (dog.getValue().getPercentChange() < 0) sb.append(". Dog of the day: ").append(quote(dog.getKey(), dog.getValue()));
        return sb.append(". Don't chase it, ride it.").toString();
    }

    /**
     * Builds the quote, the momentum to three decimals with its trend word, then the player's
     * holding, then a closing line that uses the same ±MOMENTUM_EDGE thresholds as trend().
     */
    private static String stock(String id, class_3222 player, MarketSavedData data) {
        MarketSavedData.StockState s = data.getStock(id);
        if (s == null) return "§e" + name(id) + "§f isn't trading right now, " + pet() + ". Ask me later.";
        StringBuilder sb = new StringBuilder(quote(id, s)).append(", momentum ")
            .append(String.format("%.3f", s.momentum)).append(" (").append(trend(s.momentum)).append("). ");
        float held = PlayerPortfolio.getHoldings(player, id);
        if (held > 0) {
            float basis = PlayerPortfolio.getCostBasis(player, id);
            sb.append("You hold ").append(String.format("%.1f", held)).append(" shares worth ")
                .append(money(held * s.currentPrice));
            // basis > 0 guards the division. With basis 10 and price 12, (12 - 10) / 10 * 100
            // gives +20.0%.
            if (basis > 0) sb.append(", avg cost ").append(money(basis)).append(" (")
                .append(pct((s.currentPrice - basis) / basis * 100f)).append("§f)");
            sb.append(". ");
        } else {
            sb.append("You don't own any, ").append(pet()).append(". ");
        }
        // The comparisons are strict, so a momentum of exactly ±0.02 counts as flat.
        return sb.append(s.momentum > MOMENTUM_EDGE ? "It's got legs." : s.momentum < -MOMENTUM_EDGE
            ? "It's rolling downhill." : "Nobody cares about it yet.").toString();
    }

    private static String advice(String id, class_3222 player, MarketSavedData data) {
        MarketSavedData.StockState s = data.getStock(id);
        if (s == null) return "§e" + name(id) + "§f isn't trading right now, " + pet() + ". Ask me later.";
        float held = PlayerPortfolio.getHoldings(player, id);
        float ref = PlayerPortfolio.getMedianBuyPrice(player, id);
        String refName = "your median buy";
        // The median buy is preferred. Cost basis is used only when there is no median but shares
        // are still held; with neither, ref stays at or below zero.
        if (ref <= 0 && held > 0) { ref = PlayerPortfolio.getCostBasis(player, id); refName = "your cost basis"; }
        String head = "§e" + name(id) + "§f at " + money(s.currentPrice) + ". ";
        if (ref <= 0) {
            // No buy history to measure against, so only momentum is left to go on.
            return head + (s.momentum > MOMENTUM_EDGE
                ? "§aBUY§f. It's moving up and you've got no skin in the game, " + pet() + ". Nibble, don't gorge."
                : "§eHOLD§f off, " + pet() + ". No trend, no history, no reason. Wait for it to move.");
        }
        // Worked example: a median buy of 50 at price 80 gives (80 - 50) / 50 * 100 = +60%, which
        // is at least SELL_ABOVE, so a holder is told SELL.
        float gain = (s.currentPrice - ref) / ref * 100f;
        head += "That's " + pct(gain) + "§f against " + refName + " of " + money(ref) + ". ";
        if (gain >= SELL_ABOVE) {
            return head + (held > 0 ? "§cSELL§f. Take the money and run, " + pet() + ". Pigs get slaughtered."
                : "You're already out, " + pet() + ". Smart. Don't chase it back up here.");
        }
        // Gains strictly between -10% and +10% fall through to HOLD. At or below -10%, BUY needs
        // momentum above zero, not above MOMENTUM_EDGE.
        if (gain <= BUY_BELOW) {
            return head + (s.momentum > 0 ? "§aBUY§f. It's on sale and turning around. Average down, " + pet() + "."
                : "§eHOLD§f. Cheap, sure, but don't catch a falling knife, " + pet() + ".");
        }
        return head + "§eHOLD§f. Nothing's happened yet, " + pet() + ". Patience pays; panic doesn't.";
    }

    /**
     * The null checks let the first sector seed both best and worst, so the initial zeros never
     * win by themselves. Strict comparisons keep the earlier sector on ties.
     */
    private static String sectors(String named, MarketSavedData data) {
        String best = null, worst = null;
        float bestPct = 0, worstPct = 0;
        for (String id : Commodity.SECTOR_IDS) {
            float p = data.getSectorPercentChange(id);
            if (best == null || p > bestPct) { best = id; bestPct = p; }
            if (worst == null || p < worstPct) { worst = id; worstPct = p; }
        }
        StringBuilder sb = new StringBuilder();
        // A named sector is reported ahead of the summary; findSector only ever returns ids taken
        // from SECTOR_IDS.
        if (named != null) sb.append("§e").append(Commodity.getSectorName(named)).append("§f is ")
            .append(pct(data.getSectorPercentChange(named))).append("§f since the last tick. ");
        if (best == null) return sb.append("No sectors on the board, ").append(pet()).append(".").toString();
        sb.append("Best sector: §e").append(Commodity.getSectorName(best)).append("§f ").append(pct(bestPct))
            .append("§f. Worst: §e").append(Commodity.getSectorName(worst)).append("§f ").append(pct(worstPct)).append("§f. ");
        // Only a strictly positive best sector counts as climbing.
        return sb.append(bestPct > 0 ? "Money flows to strength, " + pet() + ". Follow it."
            : "Nothing's climbing, " + pet() + ". Cash is a position too.").toString();
    }

    /**
     * Cash is the whole emerald count and holdings the market value of the shares. Their sum picks
     * the verdict: under 100, under 1000, or above. For example, 100 cash plus 200 in holdings is
     * 300, which gets the middle verdict.
     */
    private static String portfolio(class_3222 player, MarketSavedData data) {
        int cash = PlayerPortfolio.countEmeralds(player);
        float holdings = PlayerPortfolio.getTotalPortfolioValue(player, data);
        float net = cash + holdings;
        String verdict = net < 100 ? "Small potatoes, " + pet() + ". Everybody starts somewhere."
            : net < 1000 ? "Not bad, " + pet() + ". Not good either. Keep grinding."
            : "Now we're talking, " + pet() + ". Don't let it go to your head.";
        return "Cash: §a" + cash + "e§f. Holdings: §a" + money(holdings) + "§f. Net worth: §e" + money(net) + "§f. " + verdict;
    }

    private static String unknown(String name) {
        if (name == null) return "Which stock, " + pet() + "? Give me a name, like §eiron§f or §ediamond§f.";
        return "Never heard of §e" + name + "§f, " + pet() + ". It's not on my board, and I don't trade rumours.";
    }

    // --- Matching ---

    /** Lower-cased words separated by single spaces, padded with a space at each end. */
    private static String normalize(String s) {
        // Every run of characters other than a-z and 0-9, including underscores and apostrophes,
        // becomes one space. "Should I SELL Diamond?!" becomes " should i sell diamond ".
        return " " + s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim() + " ";
    }

    /** Whole-word match that also accepts a plural "s" on either side. */
    private static boolean mentions(String n, String phrase) {
        // The padding stops a phrase from matching inside a longer word, so "iron" matches " irons
        // " but not " ironic ". A phrase ending in s also matches without the s, so "industries"
        // matches " industrie ".
        return n.contains(" " + phrase + " ") || n.contains(" " + phrase + "s ")
            || (phrase.endsWith("s") && n.contains(" " + phrase.substring(0, phrase.length() - 1) + " "));
    }

    private static boolean anyOf(String n, String[] phrases) {
        for (String p : phrases) if (mentions(n, p)) return true;
        return false;
    }

    /** The longest matching id or display name wins, so "end stone" beats "stone". */
    private static String findStock(String n) {
        // Each stock is tried under two aliases: its id with '_' turned into ' ' (normalize never
        // leaves underscores) and its lower-cased display name. The strict > keeps the first alias
        // found at any given length.
        String best = null;
        int bestLen = 0;
        for (Commodity.StockDef def : Commodity.getAllStocks().values()) {
            for (String alias : new String[]{def.id.replace('_', ' '), def.displayName.toLowerCase(Locale.ROOT)}) {
                if (alias.length() > bestLen && mentions(n, alias)) { best = def.id; bestLen = alias.length(); }
            }
        }
        return best;
    }

    private static String findSector(String n) {
        // The first sector in SECTOR_IDS order whose id or name is mentioned wins. SECTOR_IDS and
        // SECTOR_NAMES are read by the same index, so the two arrays must stay parallel.
        for (int i = 0; i < Commodity.SECTOR_IDS.length; i++) {
            if (mentions(n, Commodity.SECTOR_IDS[i].toLowerCase(Locale.ROOT))
                || mentions(n, Commodity.SECTOR_NAMES[i].toLowerCase(Locale.ROOT))) return Commodity.SECTOR_IDS[i];
        }
        return null;
    }

    /**
     * Finds an advice verb and returns the next word that is not filler, a number or another verb,
     * cut to 24 characters. " should i sell all my dogecoin " skips "all" and "my" and returns
     * "dogecoin". If the first verb has no such word, later verbs are tried; null when none
     * qualifies.
     */
    private static String wordAfterVerb(String n) {
        String[] words = n.trim().split(" ");
        for (int i = 0; i < words.length; i++) {
            if (!anyOf(" " + words[i] + " ", ADVICE_WORDS)) continue;
            for (int j = i + 1; j < words.length; j++) {
                String w = words[j];
                if (!FILLER.contains(w) && !w.matches("\\d+") && !anyOf(" " + w + " ", ADVICE_WORDS)) {
                    return w.length() > 24 ? w.substring(0, 24) : w;
                }
            }
        }
        return null;
    }

    /** "$name", or an all-caps word of 2-6 letters when the rest of the message isn't shouted. */
    private static String tickerLike(String raw) {
        // A message equal to its own upper-case form, such as "WHAT ABOUT ABC", makes bare
        // capitals meaningless, but a "$abc" token still counts.
        boolean shouting = raw.equals(raw.toUpperCase(Locale.ROOT));
        for (String tok : raw.split("[^A-Za-z0-9$]+")) {
            // The first qualifying token in reading order wins. The $ form allows up to 12
            // characters after the sign and ignores case.
            if (tok.matches("\\$[A-Za-z][A-Za-z0-9]{0,11}")) return tok.substring(1).toLowerCase(Locale.ROOT);
            if (!shouting && tok.matches("[A-Z]{2,6}")) return tok.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    // --- Formatting ---

    private static String name(String id) {
        Commodity.StockDef def = Commodity.getStock(id);
        // Unknown ids are shown as they are.
        return def != null ? def.displayName : id;
    }

    private static String quote(String id, MarketSavedData.StockState s) {
        return "§e" + name(id) + "§f " + money(s.currentPrice) + " " + pct(s.getPercentChange()) + "§f";
    }

    private static String money(float v) {
        // One decimal and an "e" suffix, so 200f becomes "200.0e". String.format without a locale
        // uses the default one, which decides the decimal separator.
        return String.format("%.1f", v) + "e";
    }

    private static String pct(float p) {
        // +12.34 becomes "§a+12.3%" and -4 becomes "§c-4.0%"; zero shows green with a plus.
        // Callers append §f afterwards to reset the colour.
        return (p >= 0 ? "§a+" : "§c") + String.format("%.1f%%", p);
    }

    private static String trend(float m) {
        return m > MOMENTUM_EDGE ? "§abuilding steam§f" : m < -MOMENTUM_EDGE ? "§csliding§f" : "§7treading water§f";
    }

    private static String pet() {
        String[] pets = {"pal", "bud", "guy", "kid", "bozo", "buster"};
        return pets[RNG.nextInt(pets.length)];
    }
}
