// Stand-in for Minecraft's LivingEntity.
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    private class_1799 mainHand = class_1799.field_8037;

    public class_1309(class_1299<?> type, class_1937 world, UUID uuid) {
        super(type, world, uuid);
    }

    /**
     * Nothing here sets the main hand, so a mob always holds the stack it starts with, unlike the
     * game, where a mob can hold items.
     */
    public class_1799 method_6047() {
        return mainHand;
    }
}
