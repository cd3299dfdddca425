/*
 * Builds random market events from a fixed table of templates. Each template pairs stock ids with
 * signed modifiers and a base duration. generateRandomEvent draws a template that is not already
 * active by id, scales each modifier randomly, jitters the duration, and wraps the result in a
 * MarketSavedData.MarketEvent. It returns null when no free template is drawn within five tries.
 */
package com.telraria.market;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WorldEventGenerator {

    /**
     * Shared unseeded generator, so the sequence of events differs from run to run.
     */
    private static final Random RNG = new Random();

    /**
     * stockIds and modifiers pair by index. A modifiers array shorter than its stockIds throws in
     * generateRandomEvent, while extra modifiers are ignored. Ids must be unique because the
     * duplicate check compares only ids. Stock ids match those produced by VillagerTradeTracker's
     * mapping, such as "concrete" or "emerald".
     */
    private static final EventTemplate[] TEMPLATES = {
        new EventTemplate("metal_shortage",
            "Metal supplies are running low across the land.",
            new String[]{"iron", "gold", "netherite"},
            new float[]{+15f, +10f, +20f}, 3),
        new EventTemplate("diamond_rush",
            "Rumors of a diamond-rich cave spread among miners.",
            new String[]{"diamond"},
            new float[]{+15f}, 4),
        new EventTemplate("crop_blight",
            "A mysterious blight is devastating crops.",
            new String[]{"wheat", "potato", "beetroot"},
            new float[]{+18f, +15f, +12f}, 4),
        new EventTemplate("honey_craze",
            "Honey demand has surged among villagers!",
            new String[]{"honey"},
            new float[]{+20f}, 2),
        new EventTemplate("meat_demand",
            "A feast is being planned: meat prices soar.",
            new String[]{"meat"},
            new float[]{+15f}, 2),
        new EventTemplate("building_boom",
            "Villages are expanding: timber in high demand.",
            new String[]{"oak", "spruce", "stone", "glass"},
            new float[]{+12f, +10f, +8f, +6f}, 3),
        new EventTemplate("forest_fire",
            "A forest fire has destroyed large swaths of timber.",
            new String[]{"oak", "birch", "jungle"},
            new float[]{+15f, +12f, +10f}, 2),
        new EventTemplate("blaze_shortage",
            "Blaze spawners are being destroyed: supply dwindling.",
            new String[]{"blaze"},
            new float[]{+20f}, 2),
        new EventTemplate("monster_surge",
            "Hostile mobs are spawning in greater numbers!",
            new String[]{"melee", "ranged", "defense", "aftermath"},
            new float[]{+10f, +8f, +12f, +15f}, 3),
        new EventTemplate("potion_trend",
            "Brewers report surging demand for potions.",
            new String[]{"alchemy", "netherwart", "blaze"},
            new float[]{+12f, +8f, +6f}, 2),
        new EventTemplate("construction_frenzy",
            "A massive build project is driving up material costs.",
            new String[]{"stone", "glass", "brick", "concrete"},
            new float[]{+10f, +8f, +12f, +10f}, 3),
        new EventTemplate("sand_shortage",
            "Desert sand is being over-harvested.",
            new String[]{"sand", "glass"},
            new float[]{+15f, +10f}, 2),
        new EventTemplate("enchanting_craze",
            "Everyone wants enchantments: lapis demand surges.",
            new String[]{"lapis", "diamond", "amethyst"},
            new float[]{+18f, +5f, +8f}, 3),
        new EventTemplate("redstone_revolution",
            "New contraption designs are spreading: redstone in demand.",
            new String[]{"redstone", "piston", "observer", "hopper"},
            new float[]{+10f, +12f, +15f, +8f}, 4),
        new EventTemplate("end_expedition",
            "Explorers breach a new End city: rare End materials in demand.",
            new String[]{"shulker", "elytra", "end_rod", "chorus", "purpur"},
            new float[]{+26f, +22f, +16f, +12f, +10f}, 3),
        new EventTemplate("shulker_migration",
            "A massive shulker migration is sighted in the End.",
            new String[]{"shulker", "end_rod", "purpur", "end_stone"},
            new float[]{+32f, +22f, +16f, +10f}, 4),
        new EventTemplate("end_city_rush",
            "Adventurers report newly-discovered End cities ripe for plundering.",
            new String[]{"elytra", "shulker", "end_rod", "chorus"},
            new float[]{+30f, +26f, +18f, +12f}, 3),
        new EventTemplate("dragon_slain",
            "The Ender Dragon has been slain! End materials flood the market.",
            new String[]{"ender_pearl", "end_stone", "obsidian", "purpur"},
            new float[]{-26f, -22f, -16f, -14f}, 3),
        new EventTemplate("ore_discovery",
            "A rich vein of ore has been discovered! Supply floods the market.",
            new String[]{"iron", "gold", "copper"},
            new float[]{-28f, -22f, -18f}, 4),
        new EventTemplate("copper_surplus",
            "A massive copper deposit has flooded the market.",
            new String[]{"copper"},
            new float[]{-38f}, 3),
        new EventTemplate("bountiful_harvest",
            "Perfect weather has led to a bountiful harvest!",
            new String[]{"wheat", "carrot", "potato", "beetroot"},
            new float[]{-25f, -20f, -20f, -14f}, 4),
        new EventTemplate("peaceful_times",
            "A calm has settled over the land. Combat supplies go unsold.",
            new String[]{"melee", "ranged", "aftermath"},
            new float[]{-20f, -14f, -28f}, 4),
        new EventTemplate("ender_abundance",
            "Enderman numbers are surging: ender pearls flood the market.",
            new String[]{"ender_pearl"},
            new float[]{-42f}, 3),
        new EventTemplate("end_blockade",
            "End portals are destabilizing: End materials scarce.",
            new String[]{"shulker", "chorus", "elytra", "end_stone", "purpur"},
            new float[]{+28f, +20f, +26f, +12f, +18f}, 3),
        new EventTemplate("market_panic",
            "Rumors of instability cause a broad market selloff.",
            new String[]{"diamond", "gold", "netherite"},
            new float[]{-28f, -20f, -22f}, 3),
        new EventTemplate("trade_glut",
            "Villager trade routes are oversaturated with goods.",
            new String[]{"emerald", "wheat", "melon"},
            new float[]{-20f, -14f, -10f}, 4),
        new EventTemplate("nether_overflow",
            "Overfarming in the Nether floods the market with supplies.",
            new String[]{"quartz", "glowstone", "netherwart"},
            new float[]{-22f, -20f, -14f}, 4),
        new EventTemplate("timber_surplus",
            "Abundant rainfall produced excessive tree growth.",
            new String[]{"oak", "spruce", "birch", "acacia"},
            new float[]{-20f, -14f, -12f, -12f}, 4),
        new EventTemplate("tech_obsolescence",
            "Simpler redstone designs reduce demand for complex parts.",
            new String[]{"piston", "observer", "hopper"},
            new float[]{-22f, -20f, -14f}, 3),
        new EventTemplate("arms_surplus",
            "An era of peace leaves weapons piling up in storage.",
            new String[]{"melee", "ranged", "defense"},
            new float[]{-22f, -20f, -14f}, 3),
        new EventTemplate("honey_glut",
            "Beekeepers overproduced: honey prices collapse.",
            new String[]{"honey"},
            new float[]{-38f}, 3),
    };

    /**
     * activeEvents is only read, to skip templates whose id is already running. The returned event
     * is not added to it, so the caller must record it before the next call.
     */
    public static MarketSavedData.MarketEvent generateRandomEvent(List<MarketSavedData.MarketEvent> activeEvents) {
        // Draws are with replacement, so the same active template can be drawn repeatedly. When
        // most templates are active, all five tries can fail even though some templates are still
        // free.
        for (int attempt = 0; attempt < 5; attempt++) {
            EventTemplate template = TEMPLATES[RNG.nextInt(TEMPLATES.length)];
            boolean duplicate = false;
            for (MarketSavedData.MarketEvent existing : activeEvents) {
                if (existing.id.equals(template.id)) { duplicate = true; break; }
            }
            if (duplicate) continue;

            // Scale each modifier randomly between 70% and 130%
            Map<String, Float> mods = new HashMap<>();
            for (int i = 0; i < template.stockIds.length; i++) {
                float modifier = template.modifiers[i];
                // nextFloat is in [0, 1), so the factor is in [0.7, 1.3) and the sign is kept. For
                // example, +15 with a draw of 0.5 stays 15.0, and -28 with a draw of 0 becomes
                // -19.6.
                modifier *= (0.7f + RNG.nextFloat() * 0.6f);
                mods.put(template.stockIds[i], modifier);
            }
            // nextInt(3) yields 0 to 2, so the duration is base minus 1 to base plus 1: base 3
            // gives 2, 3 or 4. The floor of 1 only matters for a base of 1 or less.
            int duration = template.baseDuration + RNG.nextInt(3) - 1;
            duration = Math.max(1, duration);

            // The freshly built mods map is handed over directly, so each event gets its own
            // scaled values.
            return new MarketSavedData.MarketEvent(template.id, template.description, mods, duration);
        }
        // Reached only when all five draws hit active ids, and callers must handle the null.
        return null;
    }

    /**
     * Immutable description of one possible event. The constructor stores the given arrays without
     * copying, so the table literals above are the only copies.
     */
    private static class EventTemplate {
        final String id, description;
        final String[] stockIds;
        final float[] modifiers;
        final int baseDuration;

        EventTemplate(String id, String description, String[] stockIds,
                     float[] modifiers, int baseDuration) {
            this.id = id;
            this.description = description;
            this.stockIds = stockIds;
            this.modifiers = modifiers;
            this.baseDuration = baseDuration;
        }
    }
}
