// Stand-in for Minecraft's BlockEntity; Container is the chest's and barrel's, with its slots.
package net.minecraft;

import java.util.Arrays;

public class class_2586 {
    protected final class_2338 pos;

    public class_2586(class_2338 pos) {
        this.pos = pos;
    }

    public static class Container extends class_2586 implements class_1263 {
        private final class_1799[] slots;

        public Container(class_2338 pos, int size) {
            super(pos);
            slots = new class_1799[size];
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

        /**
         * Empty here, unlike the game's inventory markDirty, which marks the chunk for saving and
         * updates comparators.
         */
        @Override
        public void method_5431() {
        }
    }
}
