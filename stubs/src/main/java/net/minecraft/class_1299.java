// Stand-in for Minecraft's EntityType: the game's types the mod names, plus any a run asks for.
// Which of them are hostile mobs (HostileEntity subclasses in the game) is kept per type.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class class_1299<T extends class_1297> {
    private static final Map<String, class_1299<?>> BY_ID = new LinkedHashMap<>();
    private static final Set<String> HOSTILE = Set.of("blaze", "enderman", "wither_skeleton", "guardian",
            "elder_guardian", "zombie", "skeleton", "creeper", "spider", "cave_spider", "witch", "husk", "stray",
            "drowned", "piglin_brute", "vindicator", "pillager", "evoker", "silverfish", "endermite", "zombified_piglin");

    public static final class_1299<?> field_6069 = byId("slime");
    public static final class_1299<?> field_6076 = byId("wither_skeleton");
    public static final class_1299<?> field_6078 = byId("phantom");
    public static final class_1299<?> field_6085 = byId("cow");
    public static final class_1299<?> field_6086 = byId("elder_guardian");
    public static final class_1299<?> field_6091 = byId("enderman");
    public static final class_1299<?> field_6093 = byId("pig");
    public static final class_1299<?> field_6099 = byId("blaze");
    public static final class_1299<?> field_6102 = byId("magma_cube");
    public static final class_1299<?> field_6109 = byId("shulker");
    public static final class_1299<?> field_6115 = byId("sheep");
    public static final class_1299<?> field_6116 = byId("ender_dragon");
    public static final class_1299<?> field_6118 = byId("guardian");
    public static final class_1299<?> field_6132 = byId("chicken");
    public static final class_1299<?> field_6140 = byId("rabbit");
    public static final class_1299<?> PLAYER = byId("player");

    private final String id;

    private class_1299(String id) {
        this.id = id;
    }

    public static class_1299<?> byId(String id) {
        return BY_ID.computeIfAbsent(id, class_1299::new);
    }

    public String name() {
        return id;
    }

    /** A new mob of this type, hostile or not as in the game. */
    public class_1309 create(class_1937 world) {
        return HOSTILE.contains(id) ? new class_1588(this, world) : new class_1309(this, world, UUID.randomUUID());
    }
}
