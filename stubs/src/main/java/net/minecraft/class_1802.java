// Stand-in for Minecraft's Items: the game's items the mod names, plus the other items a run asks
// for by id (itemById), registered under the game's ids.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = itemById("air");
    public static final class_1792 field_8687 = itemById("emerald");
    public static final class_1792 field_8733 = itemById("emerald_block");
    public static final class_1792 field_8574 = itemById("potion");
    public static final class_1792 field_8436 = itemById("splash_potion");
    public static final class_1792 field_8150 = itemById("lingering_potion");

    private class_1802() {
    }

    static void bootstrap() {
    }

    /** The registered item with this id, created when first asked for (a block item for a block id). */
    public static class_1792 itemById(String id) {
        class_2960 key = class_2960.method_60654(id);
        if (class_7923.field_41178.containsId(key)) return class_7923.field_41178.method_63535(key);
        if (class_2246.isBlockId(key) && key.getNamespace().equals("minecraft")) {
            return class_2246.blockById(key.method_12832()).asItem();
        }
        return class_2378.method_10230(class_7923.field_41178, key,
                new class_1792(new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, key))));
    }
}
