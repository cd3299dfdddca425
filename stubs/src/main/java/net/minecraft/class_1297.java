// Stand-in for Minecraft's Entity, with Fabric's data attachments (kept per entity).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 implements AttachmentTarget {
    public int field_6012;
    protected class_1937 world;
    private final class_1299<?> type;
    private final UUID uuid;
    public double x;
    public double y;
    public double z;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    protected class_1297(class_1299<?> type, class_1937 world, UUID uuid) {
        this.type = type;
        this.world = world;
        this.uuid = uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    public UUID method_5667() {
        return uuid;
    }

    public MinecraftServer method_5682() {
        return world.method_8503();
    }

    public class_1299<?> method_5864() {
        return type;
    }

    /**
     * Always the plain type id as literal text here, unlike the game, which uses a custom name or
     * the type's translated name.
     */
    public class_2561 method_5477() {
        return class_2561.method_43470(type.name());
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> A getAttachedOrCreate(AttachmentType<A> type) {
        return (A) attachments.computeIfAbsent(type, t -> type.initializer().get());
    }

    public Map<AttachmentType<?>, Object> attachments() {
        return attachments;
    }
}
