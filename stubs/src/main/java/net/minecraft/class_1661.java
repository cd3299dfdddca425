// Stand-in for Minecraft's PlayerInventory: 36 main slots (0-8 the hotbar, slot 0 in hand here)
// and 5 equipment slots, as in the game.
package net.minecraft;

import java.util.Arrays;

public class class_1661 implements class_1263 {
    public final class_1657 field_7546;
    private final class_1799[] slots = new class_1799[41];

    public class_1661(class_1657 player) {
        this.field_7546 = player;
        Arrays.fill(slots, class_1799.field_8037);
    }

    @Override
    public int method_5439() {
        return slots.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slots[slot];
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        slots[slot] = stack;
    }

    @Override
    public void method_5431() {
    }

    /** Merges into stacks of the same item, then fills empty main slots; true when all of it fit. */
    public boolean method_7394(class_1799 stack) {
        for (int i = 0; i < 36 && !stack.method_7960(); i++) {
            class_1799 s = slots[i];
            if (!s.method_7960() && s.method_7909() == stack.method_7909() && s.method_7947() < s.getMaxCount()) {
                int moved = Math.min(stack.method_7947(), s.getMaxCount() - s.method_7947());
                s.method_7939(s.method_7947() + moved);
                stack.method_7934(moved);
            }
        }
        for (int i = 0; i < 36 && !stack.method_7960(); i++) {
            if (slots[i].method_7960()) {
                int moved = Math.min(stack.method_7947(), stack.getMaxCount());
                class_1799 part = stack.copy();
                part.method_7939(moved);
                slots[i] = part;
                stack.method_7934(moved);
            }
        }
        return stack.method_7960();
    }
}
