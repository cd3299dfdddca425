// Stand-in for Minecraft's CraftingResultSlot: taking a crafted stack counts it (amount) and
// then calls onCrafted, as the game does.
package net.minecraft;

public class class_1734 {
    private final class_1657 field_7868;
    private int field_7869;

    public class_1734(class_1657 player) {
        this.field_7868 = player;
    }

    /** The player takes the crafted stack into the inventory. */
    public void takeCrafted(class_1799 stack) {
        field_7869 += stack.method_7947();
        method_7669(stack);
        field_7868.method_31548().method_7394(stack.copy());
    }

    protected void method_7669(class_1799 stack) {
        field_7869 = 0;
    }
}
