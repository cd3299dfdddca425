// Stand-in for Minecraft's PacketByteBuf over a Netty buffer: ints, booleans, and strings as a
// VarInt byte length then UTF-8 bytes, with the game's length limits.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

public class class_2540 {
    private static final int DEFAULT_MAX_STRING = 32767;
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public static class_2540 wrap(byte[] bytes) {
        return new class_2540(Unpooled.wrappedBuffer(bytes));
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }

    public int readableBytes() {
        return buf.readableBytes();
    }

    public class_2540 method_53002(int value) {
        buf.writeInt(value);
        return this;
    }

    public int readInt() {
        return buf.readInt();
    }

    public class_2540 method_52964(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public class_2540 method_10814(String value) {
        return method_10788(value, DEFAULT_MAX_STRING);
    }

    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            // The game throws Netty's EncoderException for this; the stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        return method_10800(DEFAULT_MAX_STRING);
    }

    public String method_10800(int maxLength) {
        int length = readVarInt();
        // All three read checks throw IllegalArgumentException here, where the game throws Netty's
        // DecoderException with these messages.
        if (length > maxLength * 3) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("The received encoded string buffer length is not valid (" + length + ")");
        }
        String value = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }
}
