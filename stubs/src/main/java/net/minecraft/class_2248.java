// Stand-in for Minecraft's Block. Each block has one state here.
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
    private final class_2680 defaultState = new class_2680(this);

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        // The game refuses a block built without its registry key.
        if (settings.registryKey == null) throw new NullPointerException("Block id not set");
    }

    public class_2680 getDefaultState() {
        return defaultState;
    }

    /** A container block keeps an inventory in a block entity. */
    public class_2586 createBlockEntity(class_2338 pos) {
        return null;
    }

    @Override
    public class_1792 asItem() {
        class_5321<class_2248> key = settings.registryKey;
        return class_7923.field_41178.method_63535(key.value());
    }

    @Override
    public String toString() {
        return "Block{" + settings.registryKey.value() + "}";
    }
}
