// Stand-in for Minecraft's ValueFirstEncoder (an encoder taking the buffer, then the value).
package net.minecraft;

@FunctionalInterface
public interface class_9142<B, V> {
    void encode(B buf, V value);
}
