// Stand-in for Minecraft's BlockItem: placing puts its block in the world and uses one item.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
    }

    public class_2248 getBlock() {
        return block;
    }

    /** Places the block at the context's position if that position is air. */
    public class_1269 method_7712(class_1750 context) {
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        if (!world.method_8320(pos).isAir()) return class_1269.field_5814;
        world.setBlockState(pos, block.getDefaultState());
        context.getStack().method_7934(1);
        return class_1269.field_5812;
    }
}
