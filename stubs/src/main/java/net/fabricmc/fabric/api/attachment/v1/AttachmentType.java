// Stand-in for Fabric API's AttachmentType: how one kind of data is kept on a target.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.class_2960;

public record AttachmentType<A>(class_2960 identifier, Codec<A> codec, boolean copyOnDeath, Supplier<A> initializer) {
}
