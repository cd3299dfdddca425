// Stand-in for Minecraft's PersistentStateManager: each state is loaded through its codec from
// <world>/data/<id>.dat, or created, and written back when the world is saved.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class class_26 {
    private final Path dataDir;
    private final Map<String, class_18> states = new LinkedHashMap<>();
    private final Map<String, class_10741<?>> types = new LinkedHashMap<>();

    public class_26(Path dataDir) {
        this.dataDir = dataDir;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(class_10741<T> type) {
        class_18 state = states.get(type.id());
        if (state == null) {
            state = load(type);
            states.put(type.id(), state);
            types.put(type.id(), type);
        }
        return (T) state;
    }

    private <T extends class_18> T load(class_10741<T> type) {
        Path file = dataDir.resolve(type.id() + ".dat");
        if (!Files.exists(file)) return type.constructor().get();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            // The file holds the compound's entries directly, without the game's root tag header,
            // "data" wrapper, data version or data fixing.
            return type.codec().decode(class_2487.read(in));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    /** Writes every dirty state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save() {
        for (Map.Entry<String, class_18> e : states.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            class_10741 type = types.get(e.getKey());
            class_2487 tag = (class_2487) type.codec().encode(e.getValue());
            try {
                Files.createDirectories(dataDir);
                try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(dataDir.resolve(e.getKey() + ".dat"))))) {
                    tag.write(out);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
