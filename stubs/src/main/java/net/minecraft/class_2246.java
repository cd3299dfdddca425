// Stand-in for Minecraft's Blocks: the game's blocks the mod names, plus the other blocks a run
// asks for by id (blockById), each registered with its block item under the game's id.
package net.minecraft;

import java.util.Set;

/**
 * Unlike the game's Blocks, which builds every block when the class loads, this stub makes a block
 * only when a field or blockById first names it, and each one is a plain class_2248 except chest,
 * trapped chest and barrel.
 */
public final class class_2246 {
    /** Ids that are blocks in the game, besides the named fields, for the stand-in game's lines. */
    private static final Set<String> OTHER_BLOCK_IDS = Set.of(
            "stone", "cobblestone", "dirt", "grass_block", "deepslate", "cobbled_deepslate", "tuff",
            "granite", "diorite", "andesite", "oak_planks", "glass", "bricks", "stone_bricks", "sandstone",
            "terracotta", "white_concrete", "packed_ice", "blue_ice", "obsidian", "crying_obsidian",
            "end_stone", "purpur_block", "end_rod", "sculk", "dragon_head", "emerald_block", "iron_block",
            "diamond_block", "gold_block", "chorus_plant", "chorus_flower", "hopper", "piston", "observer", "tnt");

    public static final class_2248 AIR = blockById("air");
    public static final class_2248 CHEST = register("chest", class_2281::new);
    public static final class_2248 TRAPPED_CHEST = register("trapped_chest", class_2531::new);
    public static final class_2248 BARREL = register("barrel", class_3708::new);
    public static final class_2248 field_10006 = blockById("prismarine_bricks");
    public static final class_2248 field_10010 = blockById("dark_oak_log");
    public static final class_2248 field_10013 = blockById("emerald_ore");
    public static final class_2248 field_10037 = blockById("spruce_log");
    public static final class_2248 field_10080 = blockById("redstone_ore");
    public static final class_2248 field_10090 = blockById("lapis_ore");
    public static final class_2248 field_10102 = blockById("sand");
    public static final class_2248 field_10114 = blockById("soul_sand");
    public static final class_2248 field_10135 = blockById("prismarine");
    public static final class_2248 field_10171 = blockById("glowstone");
    public static final class_2248 field_10211 = blockById("bamboo");
    public static final class_2248 field_10212 = blockById("iron_ore");
    public static final class_2248 field_10213 = blockById("nether_quartz_ore");
    public static final class_2248 field_10244 = blockById("stripped_dark_oak_log");
    public static final class_2248 field_10247 = blockById("potatoes");
    public static final class_2248 field_10251 = blockById("brown_mushroom");
    public static final class_2248 field_10254 = blockById("stripped_jungle_log");
    public static final class_2248 field_10293 = blockById("wheat");
    public static final class_2248 field_10297 = blockById("dark_prismarine");
    public static final class_2248 field_10302 = blockById("cocoa");
    public static final class_2248 field_10306 = blockById("jungle_log");
    public static final class_2248 field_10341 = blockById("beetroots");
    public static final class_2248 field_10366 = blockById("stripped_birch_log");
    public static final class_2248 field_10424 = blockById("sugar_cane");
    public static final class_2248 field_10431 = blockById("oak_log");
    public static final class_2248 field_10436 = blockById("stripped_spruce_log");
    public static final class_2248 field_10442 = blockById("diamond_ore");
    public static final class_2248 field_10460 = blockById("clay");
    public static final class_2248 field_10511 = blockById("birch_log");
    public static final class_2248 field_10519 = blockById("stripped_oak_log");
    public static final class_2248 field_10533 = blockById("acacia_log");
    public static final class_2248 field_10534 = blockById("red_sand");
    public static final class_2248 field_10559 = blockById("red_mushroom");
    public static final class_2248 field_10571 = blockById("gold_ore");
    public static final class_2248 field_10609 = blockById("carrots");
    public static final class_2248 field_10622 = blockById("stripped_acacia_log");
    public static final class_2248 field_20421 = blockById("bee_nest");
    public static final class_2248 field_20422 = blockById("beehive");
    public static final class_2248 field_22091 = blockById("basalt");
    public static final class_2248 field_22109 = blockById("ancient_debris");
    public static final class_2248 field_22111 = blockById("warped_stem");
    public static final class_2248 field_22112 = blockById("stripped_warped_stem");
    public static final class_2248 field_22118 = blockById("crimson_stem");
    public static final class_2248 field_22119 = blockById("stripped_crimson_stem");
    public static final class_2248 field_23077 = blockById("nether_gold_ore");
    public static final class_2248 field_23151 = blockById("polished_basalt");
    public static final class_2248 field_27120 = blockById("copper_ore");
    public static final class_2248 field_27161 = blockById("amethyst_cluster");
    public static final class_2248 field_29026 = blockById("deepslate_gold_ore");
    public static final class_2248 field_29027 = blockById("deepslate_iron_ore");
    public static final class_2248 field_29028 = blockById("deepslate_lapis_ore");
    public static final class_2248 field_29029 = blockById("deepslate_diamond_ore");
    public static final class_2248 field_29030 = blockById("deepslate_redstone_ore");
    public static final class_2248 field_29220 = blockById("deepslate_emerald_ore");
    public static final class_2248 field_29221 = blockById("deepslate_copper_ore");
    public static final class_2248 field_37545 = blockById("mangrove_log");
    public static final class_2248 field_37548 = blockById("stripped_mangrove_log");
    public static final class_2248 field_41072 = blockById("bamboo_block");
    public static final class_2248 field_42729 = blockById("cherry_log");
    public static final class_2248 field_42732 = blockById("stripped_cherry_log");
    public static final class_2248 field_46282 = blockById("pumpkin");
    public static final class_2248 field_46283 = blockById("melon");
    public static final class_2248 field_9974 = blockById("nether_wart");

    private class_2246() {
    }

    static void bootstrap() {
    }

    /**
     * Ids in OTHER_BLOCK_IDS count as blocks before any is created, because a block here exists
     * only once something asks for it.
     */
    public static boolean isBlockId(class_2960 id) {
        return class_7923.field_41175.containsId(id) || id.getNamespace().equals("minecraft") && OTHER_BLOCK_IDS.contains(id.method_12832());
    }

    /**
     * Any id not yet registered becomes a new plain block, even one the game does not have.
     */
    public static class_2248 blockById(String id) {
        return register(id, class_2248::new);
    }

    /** The registered block with this id, created with its block item when first asked for. */
    private static class_2248 register(String id, java.util.function.Function<class_4970.class_2251, class_2248> factory) {
        class_2960 key = class_2960.method_60654(id);
        if (class_7923.field_41175.containsId(key)) return class_7923.field_41175.method_63535(key);
        class_2248 block = class_2378.method_10230(class_7923.field_41175, key, factory.apply(
                class_4970.class_2251.method_9637().method_63500(class_5321.method_29179(class_7924.field_41254, key))));
        // The block item is registered here together with the block, unlike the game, where Items
        // registers block items; air gets no item here.
        if (!id.equals("air")) {
            class_2378.method_10230(class_7923.field_41178, key, new class_1747(block,
                    new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, key))));
        }
        return block;
    }
}
