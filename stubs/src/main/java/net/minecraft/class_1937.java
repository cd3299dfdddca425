// Stand-in for Minecraft's World: block states and block entities by position, and the clocks.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class class_1937 {
    public final boolean field_9236;
    protected final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    protected long time;
    protected long timeOfDay;

    public class_1937(boolean isClient) {
        this.field_9236 = isClient;
    }

    public class_2680 method_8320(class_2338 pos) {
        return states.getOrDefault(pos, class_2246.AIR.getDefaultState());
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** Sets the block, replacing its block entity with the new block's own (if any). */
    public void setBlockState(class_2338 pos, class_2680 state) {
        blockEntities.remove(pos);
        if (state.isAir()) {
            states.remove(pos);
            return;
        }
        states.put(pos, state);
        class_2586 be = state.method_26204().createBlockEntity(pos);
        if (be != null) blockEntities.put(pos, be);
    }

    public MinecraftServer method_8503() {
        return null;
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return timeOfDay;
    }
}
