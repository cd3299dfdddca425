// Stand-in for Minecraft's PlayerEntity: inventory, open menu and permission level.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.UUID;

public abstract class class_1657 extends class_1309 {
    private final String name;
    private final class_1661 inventory = new class_1661(this);
    /** The player's own inventory menu, open whenever no other menu is. */
    public final class_1703 playerScreenHandler = new class_1703(null, 0) {
        @Override
        public boolean method_7597(class_1657 player) {
            return true;
        }

        @Override
        public class_1799 method_7601(class_1657 player, int index) {
            return class_1799.field_8037;
        }
    };
    public class_1703 field_7512 = playerScreenHandler;
    protected int permissionLevel;

    protected class_1657(class_1937 world, String name) {
        super(class_1299.PLAYER, world, offlineUuid(name));
        this.name = name;
    }

    /** The UUID the game gives a player by name when it runs offline. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public String name() {
        return name;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_6047() {
        return inventory.method_5438(0);
    }

    public boolean method_64475(int level) {
        return permissionLevel >= level;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    /** Drops the stack at the player's feet; nothing picks it up again here. */
    public void method_7328(class_1799 stack, boolean retainOwnership) {
        System.out.println("[world] " + name + " dropped " + stack);
    }

    public OptionalInt method_17355(class_3908 factory) {
        return OptionalInt.empty();
    }
}
