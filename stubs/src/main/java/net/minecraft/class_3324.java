// Stand-in for Minecraft's PlayerManager: the online players, each saved with its inventory and attachments to
// <world>/playerdata/<uuid>.dat and loaded again when it joins.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final Path dir;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server, Path dir) {
        this.server = server;
        this.dir = dir;
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14566(String name) {
        // Names match case-sensitively here, while Minecraft's lookup ignores case.
        for (class_3222 p : players) if (p.name().equals(name)) return p;
        return null;
    }

    /**
     * The overlay flag is ignored, so every broadcast lands as a chat message, where Minecraft
     * shows overlay ones above the hotbar.
     */
    public void method_43514(class_2561 message, boolean overlay) {
        System.out.println("[broadcast] " + class_3222.plain(message.getString()));
        for (class_3222 p : players) p.method_64398(message);
    }

    /** A player joins: made and loaded from its file, then added to the list. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public class_3222 join(String name) throws IOException {
        class_3222 player = new class_3222(server, name);
        Path file = dir.resolve(player.method_5667() + ".dat");
        if (Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                class_2487 tag = class_2487.read(in);
                // Permission level is read from the player file here, where Minecraft takes it
                // from the server's operator list instead.
                player.setPermissionLevel(tag.method_68083("PermissionLevel", 0));
                class_2487 inventory = tag.method_10562("Inventory").orElse(new class_2487());
                for (String slot : inventory.method_10541()) {
                    class_2487 stack = inventory.method_10562(slot).orElseThrow();
                    player.method_31548().method_5447(Integer.parseInt(slot),
                            new class_1799(class_1802.itemById(stack.method_68564("id", "air")), stack.method_68083("count", 0)));
                }
                class_2487 attached = tag.method_10562("fabric:attachments").orElse(new class_2487());
                for (String key : attached.method_10541()) {
                    AttachmentType type = AttachmentRegistry.get(class_2960.method_60654(key));
                    if (type != null && type.codec() != null) {
                        player.attachments().put(type, type.codec().decode(attached.method_10562(key).orElseThrow()));
                    }
                }
            }
        }
        players.add(player);
        return player;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save(class_3222 player) throws IOException {
        class_2487 tag = new class_2487();
        tag.method_10569("PermissionLevel", player.permissionLevel());
        class_2487 inventory = new class_2487();
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            class_2487 saved = new class_2487();
            // Only id and count are kept, so a stack's components are lost, which Minecraft's save
            // would also store.
            saved.method_10582("id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
            saved.method_10569("count", stack.method_7947());
            inventory.method_10566(Integer.toString(i), saved);
        }
        tag.method_10566("Inventory", inventory);
        class_2487 attached = new class_2487();
        for (Map.Entry<AttachmentType<?>, Object> e : player.attachments().entrySet()) {
            AttachmentType type = e.getKey();
            if (type.codec() != null) attached.method_10566(type.identifier().toString(), (class_2520) type.codec().encode(e.getValue()));
        }
        tag.method_10566("fabric:attachments", attached);
        Files.createDirectories(dir);
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(dir.resolve(player.method_5667() + ".dat"))))) {
            tag.write(out);
        }
    }

    public void saveAll() throws IOException {
        for (class_3222 p : players) save(p);
    }

    public void remove(class_3222 player) {
        players.remove(player);
    }

    public void replace(class_3222 old, class_3222 respawned) {
        players.set(players.indexOf(old), respawned);
    }
}
