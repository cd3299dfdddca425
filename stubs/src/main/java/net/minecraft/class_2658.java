// Stand-in for Minecraft's CustomPayloadS2CPacket.
package net.minecraft;

public record class_2658(class_8710 payload) implements class_2596 {
}
