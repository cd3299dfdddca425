// Stand-in for Minecraft's ServerWorld: the server's world with its saved data, ticked by the
// server, and its blocks and clocks kept in <world>/level.dat.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_26 stateManager;
    private final Path levelFile;

    public class_3218(MinecraftServer server, Path worldDir) throws IOException {
        super(false);
        this.server = server;
        this.stateManager = new class_26(worldDir.resolve("data"));
        this.levelFile = worldDir.resolve("level.dat");
        // Blocks come back from a Blocks compound in level.dat keyed by x,y,z, unlike the game,
        // which keeps blocks in region-file chunks.
        if (Files.exists(levelFile)) {
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(levelFile)))) {
                class_2487 level = class_2487.read(in);
                time = level.method_68080("Time", 0L);
                timeOfDay = level.method_68080("DayTime", 0L);
                class_2487 blocks = level.method_10562("Blocks").orElse(new class_2487());
                for (String key : blocks.method_10541()) {
                    String[] p = key.split(",");
                    class_2248 block = class_7923.field_41175.method_63535(class_2960.method_60654(blocks.method_68564(key, "air")));
                    setBlockState(new class_2338(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])), block.getDefaultState());
                }
            }
        }
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    public class_26 method_17983() {
        return stateManager;
    }

    public void tickTime() {
        // The day clock advances on every tick here, where Minecraft holds it still while the
        // doDaylightCycle game rule is off.
        time++;
        timeOfDay++;
    }

    public void setTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public void save() throws IOException {
        stateManager.save();
        class_2487 level = new class_2487();
        level.method_10544("Time", time);
        level.method_10544("DayTime", timeOfDay);
        class_2487 blocks = new class_2487();
        for (Map.Entry<class_2338, class_2680> e : states.entrySet()) {
            class_2338 p = e.getKey();
            blocks.method_10582(p.method_10263() + "," + p.method_10264() + "," + p.method_10260(),
                    class_7923.field_41175.method_10221(e.getValue().method_26204()).toString());
        }
        level.method_10566("Blocks", blocks);
        Files.createDirectories(levelFile.getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(levelFile)))) {
            level.write(out);
        }
    }
}
