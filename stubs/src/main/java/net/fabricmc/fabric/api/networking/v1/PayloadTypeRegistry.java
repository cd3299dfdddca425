// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, per direction.
// A payload travels as its id followed by what its codec writes; an unregistered id fails.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry("clientbound");

    private final String side;
    private final Map<class_2960, class_9139<? super class_2540, ? extends class_8710>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String side) {
        this.side = side;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    /**
     * Returns nothing here, unlike Fabric API, whose register gives back the payload's type.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_2540, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered");
        }
    }

    /**
     * Encode and decode belong only to this stub; Fabric API's registry just records the codecs.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public byte[] encode(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139 codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("No " + side + " codec registered for payload " + id);
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(id.toString());
        codec.encode(buf, payload);
        return buf.toBytes();
    }

    public class_8710 decode(byte[] bytes) {
        class_2540 buf = class_2540.wrap(bytes);
        class_2960 id = class_2960.method_60654(buf.method_19772());
        class_9139<? super class_2540, ? extends class_8710> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("No " + side + " codec registered for payload " + id);
        class_8710 payload = codec.decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalArgumentException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        return payload;
    }
}
