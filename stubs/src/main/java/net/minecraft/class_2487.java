// Stand-in for Minecraft's NbtCompound: named values (int, long, float, double, string, byte for
// booleans, nested compounds), read back with a fallback, and written in the game's binary NBT
// layout (write/read) for the stand-in game's save files.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Unlike the game's compound, which holds tag objects of every NBT type, this one keeps plain Java
 * values and can write and read only bytes, ints, longs, floats, doubles, strings and nested
 * compounds.
 */
public class class_2487 implements class_2520 {
    public static final Codec<class_2487> field_25128 = Codec.identity(class_2487.class);

    // NBT tag type ids of the game's binary format.
    private static final int BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, STRING = 8, COMPOUND = 10;

    private final Map<String, Object> entries = new LinkedHashMap<>();

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public class_2520 method_10566(String key, class_2520 element) {
        entries.put(key, element);
        return element;
    }

    public void method_10569(String key, int value) {
        entries.put(key, value);
    }

    public void method_10544(String key, long value) {
        entries.put(key, value);
    }

    public void method_10548(String key, float value) {
        entries.put(key, value);
    }

    public void method_10549(String key, double value) {
        entries.put(key, value);
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, (byte) (value ? 1 : 0));
    }

    public void method_10582(String key, String value) {
        entries.put(key, value);
    }

    public Optional<class_2487> method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? Optional.of(c) : Optional.empty();
    }

    // Numeric getters convert between number types, as the game's do; a missing key or a
    // non-number gives the fallback.
    public int method_68083(String key, int fallback) {
        return entries.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    public long method_68080(String key, long fallback) {
        return entries.get(key) instanceof Number n ? n.longValue() : fallback;
    }

    public float method_66563(String key, float fallback) {
        return entries.get(key) instanceof Number n ? n.floatValue() : fallback;
    }

    public double method_68563(String key, double fallback) {
        return entries.get(key) instanceof Number n ? n.doubleValue() : fallback;
    }

    public boolean method_68566(String key, boolean fallback) {
        return entries.get(key) instanceof Number n ? n.byteValue() != 0 : fallback;
    }

    public String method_68564(String key, String fallback) {
        return entries.get(key) instanceof String s ? s : fallback;
    }

    /** Writes the entries, each as type id, name and payload, closed by an end tag. */
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Object v = e.getValue();
            int type = v instanceof Byte ? BYTE : v instanceof Integer ? INT : v instanceof Long ? LONG
                    : v instanceof Float ? FLOAT : v instanceof Double ? DOUBLE : v instanceof String ? STRING : COMPOUND;
            out.writeByte(type);
            out.writeUTF(e.getKey());
            switch (type) {
                case BYTE -> out.writeByte((Byte) v);
                case INT -> out.writeInt((Integer) v);
                case LONG -> out.writeLong((Long) v);
                case FLOAT -> out.writeFloat((Float) v);
                case DOUBLE -> out.writeDouble((Double) v);
                case STRING -> out.writeUTF((String) v);
                default -> ((class_2487) v).write(out);
            }
        }
        out.writeByte(0);
    }

    public static class_2487 read(DataInput in) throws IOException {
        class_2487 tag = new class_2487();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            tag.entries.put(key, switch (type) {
                case BYTE -> in.readByte();
                case INT -> in.readInt();
                case LONG -> in.readLong();
                case FLOAT -> in.readFloat();
                case DOUBLE -> in.readDouble();
                case STRING -> in.readUTF();
                case COMPOUND -> read(in);
                // Shorts, lists, arrays and the game's other tag types end the read here with an
                // IOException.
                default -> throw new IOException("Unknown NBT tag type " + type);
            });
        }
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        // Gives Java map text such as {a=1}, not the game's SNBT such as {a:1}.
        return entries.toString();
    }
}
