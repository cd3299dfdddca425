// Stand-in for Minecraft's Registries. Blocks and items of the game are registered when the
// stand-in's Blocks and Items classes load, so both are touched here first.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>("block", class_2960.method_60654("air"));
    public static final class_2378<class_1792> field_41178 = new class_2378<>("item", class_2960.method_60654("air"));
    public static final class_2378<class_3917<?>> field_41187 = new class_2378<>("menu", null);

    static {
        class_2246.bootstrap();
        class_1802.bootstrap();
    }

    private class_7923() {
    }
}
