// Stand-in for Minecraft's ServerPlayerEntity: a player on the server, who gets messages (printed
// with the name), opens menus (mirrored on the client when the player has one) and earns
// advancements.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final class_3244 field_13987;
    private final class_2985 advancements = new class_2985(this);
    private final List<String> messages = new ArrayList<>();
    private int nextSyncId;

    public class_3222(MinecraftServer server, String name) {
        super(server.method_30002(), name);
        this.field_13987 = new class_3244(this);
    }

    /** The game returns its ServerWorld; typed World here so the mod's instanceof checks compile on Java 17. */
    public class_1937 method_51469() {
        return world;
    }

    public void method_64398(class_2561 message) {
        messages.add(message.getString());
        System.out.println("[" + name() + "] " + plain(message.getString()));
    }

    /** Every message this player got, as sent (with § codes). */
    public List<String> messages() {
        return messages;
    }

    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    public class_2985 getAdvancementTracker() {
        return advancements;
    }

    @Override
    public OptionalInt method_17355(class_3908 factory) {
        if (field_7512 != playerScreenHandler) closeHandledScreen();
        nextSyncId = nextSyncId % 100 + 1;
        class_1703 menu = factory.createMenu(nextSyncId, method_31548(), this);
        if (menu == null) return OptionalInt.empty();
        field_7512 = menu;
        if (menu.getType() != null) field_13987.openScreen(menu, factory.getDisplayName());
        return OptionalInt.of(nextSyncId);
    }

    public void openMerchant(class_1728 menu) {
        if (field_7512 != playerScreenHandler) closeHandledScreen();
        field_7512 = menu;
    }

    public void closeHandledScreen() {
        field_7512 = playerScreenHandler;
        field_13987.closeScreen();
    }

    /** A respawned player takes over what copyOnDeath attachments the dead one had. */
    public void copyFrom(class_3222 old) {
        old.attachments().forEach((type, value) -> {
            if (type.copyOnDeath()) attachments().put(type, value);
        });
        setPermissionLevel(old.permissionLevel());
    }
}
