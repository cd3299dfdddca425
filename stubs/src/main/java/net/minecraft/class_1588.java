// Stand-in for Minecraft's HostileEntity.
package net.minecraft;

import java.util.UUID;

public class class_1588 extends class_1309 {
    public class_1588(class_1299<?> type, class_1937 world) {
        super(type, world, UUID.randomUUID());
    }
}
