// Stand-in for Fabric Loader: reads each fabric.mod.json on the class path, hands its mixin
// configs to the mixin agent and calls its "main", then its "client" entry points.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class Loader {
    private Loader() {
    }

    /** Every fabric.mod.json on the class path, parsed. */
    static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /** The mixin configs the mods name, for the mixin agent. */
    public static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods()) {
            if (mod.has("mixins")) {
                for (JsonElement e : mod.getAsJsonArray("mixins")) configs.add(e.getAsString());
            }
        }
        return configs;
    }

    /** Calls every mod's "main" entry points, then (with a client) every "client" one. */
    public static void initialize(boolean client) {
        List<JsonObject> mods = mods();
        for (JsonObject mod : mods) {
            for (Object entry : entrypoints(mod, "main")) ((ModInitializer) entry).onInitialize();
        }
        if (!client) return;
        for (JsonObject mod : mods) {
            for (Object entry : entrypoints(mod, "client")) ((ClientModInitializer) entry).onInitializeClient();
        }
    }

    private static List<Object> entrypoints(JsonObject mod, String kind) {
        List<Object> result = new ArrayList<>();
        if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(kind)) return result;
        for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
            try {
                result.add(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create entry point " + e.getAsString(), ex);
            }
        }
        return result;
    }
}
