// Stand-in for Minecraft's ServerCommandSource: who runs a command, with what permission level,
// and where its feedback goes.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final int permissionLevel;

    public class_2168(MinecraftServer server, class_1297 entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** A player's source: the player's own level and messages. */
    public static class_2168 of(class_3222 player) {
        return new class_2168(player.method_5682(), player, player.permissionLevel());
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public void method_45068(class_2561 message) {
        if (entity instanceof class_3222 player) player.method_64398(message);
        else System.out.println("[server] " + class_3222.plain(message.getString()));
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }
}
