// Stand-in for Minecraft's PersistentStateType: a state's file id, constructor and codec. The
// data fixer type is not used here.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public record class_10741<T extends class_18>(String id, Supplier<T> constructor, Codec<T> codec, Object fixType) {
}
