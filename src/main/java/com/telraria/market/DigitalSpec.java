/*
 * Defines a fixed catalogue of digital coins and the random walk their prices follow. A static
 * initializer fills an insertion-ordered map of CoinDef records and freezes its key order into
 * COIN_ORDER, which byIndex uses, while byId and allCoinIds read the same map. nextPrice drives
 * one price step: rollMultiplier draws a raw factor from the coin's probability bands or its
 * chaotic range, then nextPrice bends it toward the start price and clamps the result. slippage
 * does not use prices; it scales with traded volume against a coin's supply.
 */
package com.telraria.market;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DigitalSpec {
    public static final int MAX_COINS = 12;

    public static final float PRICE_FLOOR = 0.001f;
    /**
     * Upper clamp that nextPrice applies to every coin, whatever its own fields say.
     */
    public static final float PRICE_CEILING = 300f;
    /**
     * Exponent of the pull back toward a coin's start price in nextPrice. At four times start the
     * step is scaled by 4^-0.06, about 0.92; at a quarter of start it is scaled by about 1.09.
     */
    public static final float REVERSION = 0.06f;

    public static final String DEM_TICKER = "DEM";
    public static final String DEM_NAME = "Digital Emerald";
    public static final String DEM_DESC =
        "The Digital Emerald is the reserve currency of the Digital Specs board. "
        + "Pegged 1:1 to the emerald and divisible to the hundredth, DEM makes "
        + "fractional pricing of digital assets possible and keeps the crypto "
        + "economy honest. Convert emeralds in, convert back out any time. "
        + "DEM buys digital assets only, never market stocks.";

    /**
     * Fixed multipliers for the non-chaotic bands in rollMultiplier. Each down factor is the
     * reciprocal of its up factor, so an up move followed by the matching down move returns the
     * price to where it was, apart from float rounding and mean reversion.
     */
    public static final float MULT_UP_1    = 2.00f;
    public static final float MULT_DOWN_1  = 0.50f;
    public static final float MULT_UP_3    = 4.00f;
    public static final float MULT_DOWN_3  = 0.25f;
    public static final float MULT_UP_10   = 11.00f;
    public static final float MULT_DOWN_10 = 1f / 11f;

    /**
     * The day's volume as a share of maxSupply is multiplied by 5, and the result is capped at
     * 0.40. See slippage for a worked case.
     */
    public static final float SLIP_PER_SUPPLY = 5.0f;
    public static final float SLIP_CAP        = 0.40f;

    public static final int   BLACK_SWAN_INTERVAL_DAYS = 3;
    public static final float BLACK_SWAN_CHANCE        = 0.0001f;
    public static final float BLACK_SWAN_PRICE         = 0.001f;

    /**
     * Per-coin parameters. Non-chaotic coins use the six p/mult pairs plus the drift and jump
     * bands. Each probability is the width of a band on one uniform roll, so their sum must stay
     * at or below 1 for the later bands to be reachable. Chaotic coins ignore those bands: pUp1
     * becomes the chance of no move, and chaosDown and chaosUp bound a log-uniform range.
     * priceFloor is the per-coin lower clamp in nextPrice.
     */
    public record CoinDef(
        String id, String ticker, String name,
        float startPrice, long maxSupply, float priceFloor,
        float pUp1, float pDown1, float pUp3, float pDown3, float pUp10, float pDown10,
        boolean chaotic, float chaosDown, float chaosUp,
        float pDrift, float driftMult,
        float pJump, float jumpMult,
        String description
    ) {}

    /**
     * Insertion-ordered, so COIN_ORDER and byIndex follow the registration order below.
     */
    private static final Map<String, CoinDef> COINS = new LinkedHashMap<>();
    /**
     * A snapshot of the map's keys taken once in the static block; it does not follow later
     * changes to COINS.
     */
    public static final String[] COIN_ORDER;

    static {
        registerCoins();
        COINS.remove("dem");
        // Must run after registration so the array holds every coin id in insertion order.
        COIN_ORDER = COINS.keySet().toArray(new String[0]);
    }

    private static void registerCoins() {
        // CDI spreads its roll over all six fixed bands. A roll below 0.35 doubles, below 0.80
        // halves, below 0.84 quadruples, below 0.89 quarters, below 0.8915 gives 11x and below
        // 0.8975 gives 1/11. The remaining 10.25% leaves the price unchanged.
        COINS.put("cdi", new CoinDef("cdi", "CDI", "Craft Digital",
            0.05f, 12_000_000L, 0.001f, 0.35f, 0.45f, 0.04f, 0.05f, 0.0015f, 0.006f,
            false, 0, 0, 0, 0, 0, 0,
            "Craft Digital are a startup aiming to bring the digital world to the villages near you. CDI focuses on emerald-linked redstone technology to process transactions at rapid rates quicker than most villager banks."));
        // Chaotic: 30% of rolls leave the price unchanged, and the rest draw a factor
        // log-uniformly between 1/9 and 5.
        COINS.put("syk", new CoinDef("syk", "SYK", "Synergy Kinetic",
            1.20f, 750_000L, 0.001f, 0.30f, 0.0f, 0, 0, 0, 0,
            true, 9.0f, 5.0f, 0, 0, 0, 0,
            "Synergy Kinetic technology focuses on a environmentally-friendly way to process digital assets whilst maintaining high speed and low fees. SYK invest in renewable energy sources to keep their systems afloat and aim to spread this to the digital world."));
        COINS.put("vxp", new CoinDef("vxp", "VXP", "Vortex Prime",
            0.75f, 2_000_000L, 0.001f, 0.18f, 0, 0, 0, 0, 0,
            true, 14.0f, 6.0f, 0, 0, 0, 0,
            "Vortex Prime operates high-throughput settlement spirals built on End-gate resonance chambers, moving value across dimensions in a single tick. Their mission is to make cross-dimensional payments as effortless as stepping through a portal."));
        COINS.put("qne", new CoinDef("qne", "QNE", "Q Networks",
            3.40f, 400_000L, 0.001f, 0.10f, 0, 0, 0, 0, 0,
            true, 7.0f, 4.5f, 0, 0, 0, 0,
            "Q Networks entangles paired lodestones to settle transactions the instant they are initiated, anywhere in the world. By replacing courier-based clearing with entangled-state finality, QNE aims to make settlement delay a relic of the past."));
        // Chaotic with a narrow range: each step lies between 1/1.12 and 1.22, roughly 0.89 to
        // 1.22.
        COINS.put("sxo", new CoinDef("sxo", "SXO", "Foundry",
            10.0f, 100_000L, 0.001f, 0.24f, 0, 0, 0, 0, 0,
            true, 1.12f, 1.22f, 0, 0, 0, 0,
            "Foundry issues digital notes backed by audited vaults of village bonds and warehoused emeralds, giving merchants and guilds a standardised unit for contracts, payroll and cross-village trade."));
        // Uses only the drift and jump bands: 80% of rolls multiply by 0.90, 7% multiply by 5, and
        // the other 13% leave the price unchanged.
        COINS.put("tra", new CoinDef("tra", "TRA", "One Transforming",
            12.0f, 100_000L, 0.001f, 0, 0, 0, 0, 0, 0,
            false, 0, 0, 0.80f, 0.90f, 0.070f, 5.00f,
            "One Transformation connects lapis level efficiency into computing networks and block nodes. Lapis is seen by TRA as an undervalued commodity and its efficient values are not well-enough utilised by the wider populus. Is Lapis computing the future?"));
        COINS.put("pxl", new CoinDef("pxl", "PXL", "Pixelate",
            2.50f, 500_000L, 0.001f, 0.42f, 0.44f, 0, 0, 0, 0,
            false, 0, 0, 0, 0, 0, 0,
            "Pixelate renders value one block at a time: a distributed ledger where every transaction is committed as a placed block, visible and verifiable by anyone holding a map. Pixelate believes finance should be something you can literally see."));
        COINS.put("nva", new CoinDef("nva", "NVA", "Novara Chain",
            6.00f, 180_000L, 0.001f, 0.30f, 0.44f, 0.05f, 0.035f, 0, 0,
            false, 0, 0, 0, 0, 0, 0,
            "Novara Chain runs a proof-of-forging network where smiths validate transactions at anvils across the realm, earning fees with every strike. Novara's goal is to put settlement power in the hands of working craftsmen rather than central banks."));
        COINS.put("osk", new CoinDef("osk", "OSK", "Obsidian Key",
            40.0f, 500L, 0.001f, 0.14f, 0.12f, 0.035f, 0.015f, 0, 0,
            false, 0, 0, 0, 0, 0, 0,
            "Obsidian Key issues cryptographic vault keys cut from portal-grade obsidian, each granting settlement rights on the company's private clearing layer. The firm maintains that true digital scarcity must be anchored to something that cannot be faked."));
        COINS.put("bdz", new CoinDef("bdz", "BDZ", "Bedrock Zero",
            0.50f, 120_000_000L, 0.001f, 0, 0, 0, 0, 0, 0,
            false, 0, 0, 0.84f, 1.05f, 0.035f, 0.55f,
            "Bedrock Zero builds payment rails at the lowest layer of the world: a base settlement protocol that every other network can build upon. Priced for everyone, BDZ wants a wallet in every hand, from the newest spawn to the oldest guild."));
        COINS.put("hla", new CoinDef("hla", "HLA", "Halora",
            1.00f, 15_000_000L, 0.001f, 0, 0, 0, 0, 0, 0,
            false, 0, 0, 0.90f, 0.88f, 0.035f, 11.0f,
            "Halora channels amethyst resonance to timestamp transactions with crystal precision, selling notarised finality to markets that cannot afford disputes. The Halora Foundation reinvests every fee into expanding its resonance grid."));
        COINS.put("lea", new CoinDef("lea", "LEA", "LEA Foundation",
            5.00f, 250_000L, 0.001f, 0, 0, 0, 0, 0, 0,
            false, 0, 0, 0.95f, 1.30f, 0.050f, 0.20f,
            "The LEA Foundation underwrites experimental finance across the frontier, funding ventures the established banks refuse to touch. Every LEA token represents a share of the Foundation's entire venture book: when the frontier wins, LEA wins."));
    }

    public static int getCoinCount() { return COINS.size(); }

    /**
     * Returns null, rather than throwing, for an index outside COIN_ORDER.
     */
    public static CoinDef byIndex(int i) {
        return (i < 0 || i >= COIN_ORDER.length) ? null : COINS.get(COIN_ORDER[i]);
    }

    /**
     * Returns a new HashSet, so the caller may change it without touching COINS. Its iteration
     * order is not the registration order; COIN_ORDER keeps that order.
     */
    public static Set<String> allCoinIds() { return new HashSet<>(COINS.keySet()); }

    /**
     * Null for an unknown id.
     */
    public static CoinDef byId(String id) { return COINS.get(id); }

    /**
     * One price step. Worked case for a coin with start 1.0 at current 4.0 rolling 2x: 2 * 4^-0.06
     * is about 1.84, giving about 7.36 before clamping to [def.priceFloor, PRICE_CEILING].
     */
    public static float nextPrice(CoinDef def, float current, Random rng) {
        float mult = rollMultiplier(def, rng);
        mult *= (float) Math.pow(current / def.startPrice, -REVERSION);
        // A downward step at or within 0.0001 above the floor is replaced by a random rise between
        // 1.03 and 1.15, so a down roll at the floor becomes a bounce.
        if (current <= def.priceFloor + 0.0001f && mult < 1.0f)
            mult = 1.03f + rng.nextFloat() * 0.12f;
        return Math.max(def.priceFloor, Math.min(PRICE_CEILING, current * mult));
    }

    public static float rollMultiplier(CoinDef def, Random rng) {
        // In the chaotic branch, pUp1 is the chance of returning 1.0, not of an upward move.
        // Otherwise ln of the factor is uniform between -ln(chaosDown) and ln(chaosUp). For VXP
        // that range is 1/14 to 6, so a roll of 0.5 gives exp((-2.639 + 1.792) / 2), about 0.655.
        if (def.chaotic) {
            if (rng.nextFloat() < def.pUp1) return 1.0f;
            double lo = -Math.log(def.chaosDown);
            double hi = Math.log(def.chaosUp);
            return (float) Math.exp(lo + rng.nextDouble() * (hi - lo));
        }
        // One uniform roll is checked against running sums of the band probabilities in a fixed
        // order. Each band's chance is therefore its own field, and reordering these lines changes
        // which multiplier a given r maps to but not the odds.
        float r = rng.nextFloat();
        float c = def.pUp1;
        if (r < c) return MULT_UP_1;
        c += def.pDown1;  if (r < c) return MULT_DOWN_1;
        c += def.pUp3;    if (r < c) return MULT_UP_3;
        c += def.pDown3;  if (r < c) return MULT_DOWN_3;
        c += def.pUp10;   if (r < c) return MULT_UP_10;
        c += def.pDown10; if (r < c) return MULT_DOWN_10;
        c += def.pDrift;  if (r < c) return def.driftMult;
        c += def.pJump;   if (r < c) return def.jumpMult;
        // A roll past every band leaves the price unchanged.
        return 1.0f;
    }

    /**
     * The day's volume including this trade, as a share of maxSupply, times 5, capped at 0.40. For
     * OSK (supply 500) with 10 already traded and 10 more, 20 / 500 * 5 = 0.2. A non-positive
     * supply yields 0.
     */
    public static float slippage(float quantity, float dayVolumeBefore, long maxSupply) {
        if (maxSupply <= 0) return 0f;
        return Math.min(SLIP_CAP, ((dayVolumeBefore + quantity) / maxSupply) * SLIP_PER_SUPPLY);
    }
}
