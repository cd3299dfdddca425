// Stand-in for Minecraft's MinecraftServer: one overworld, the player list and the command
// dispatcher. Each tick advances the world clocks, fires END_SERVER_TICK, syncs open menus and
// closes menus their player can no longer use.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3218 overworld;
    private final class_3324 playerManager;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private int ticks;

    public MinecraftServer(Path worldDir) throws IOException {
        this.overworld = new class_3218(this, worldDir);
        this.playerManager = new class_3324(this, worldDir.resolve("playerdata"));
    }

    /** Registers the commands, as the game does once the mods are loaded. */
    public void registerCommands() {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
    }

    public class_3218 method_30002() {
        return overworld;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public int method_3780() {
        return ticks;
    }

    public CommandDispatcher<class_2168> getCommandDispatcher() {
        return dispatcher;
    }

    public void tick() {
        ticks++;
        overworld.tickTime();
        for (class_3222 player : playerManager.method_14571()) player.field_6012++;
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        for (class_3222 player : playerManager.method_14571()) {
            if (player.field_7512 != player.playerScreenHandler && !player.field_7512.method_7597(player)) {
                player.closeHandledScreen();
            }
            player.field_13987.syncMenu();
        }
    }

    public void save() throws IOException {
        overworld.save();
        playerManager.saveAll();
    }
}
