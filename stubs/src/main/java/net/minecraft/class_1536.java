// Stand-in for Minecraft's FishingBobberEntity. Reeling in (use) with a fish on the hook
// (hook countdown above zero, nothing hooked) gives the owner a fish, as the game's loot does.
package net.minecraft;

import java.util.UUID;

public class class_1536 extends class_1297 {
    private final class_1657 owner;
    private int field_7173;
    private class_1297 field_7165;

    public class_1536(class_1657 owner, class_1937 world, int hookCountdown) {
        super(class_1299.byId("fishing_bobber"), world, UUID.randomUUID());
        this.owner = owner;
        this.field_7173 = hookCountdown;
    }

    public class_1657 method_6947() {
        return owner;
    }

    /** Reels in; returns the damage done to the rod. */
    public int method_6957(class_1799 rod) {
        if (field_7165 == null && field_7173 > 0) {
            owner.method_31548().method_7394(new class_1799(class_1802.itemById("cod"), 1));
            field_7173 = 0;
            return 1;
        }
        return 0;
    }
}
