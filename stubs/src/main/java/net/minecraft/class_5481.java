// Stand-in for Minecraft's OrderedText: one laid-out line of text, here kept as its string.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    String string();
}
