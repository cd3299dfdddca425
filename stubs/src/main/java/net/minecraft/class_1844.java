// Stand-in for Minecraft's PotionContentsComponent: the effect ids a potion carries.
package net.minecraft;

import java.util.List;

public record class_1844(List<String> effects) {
    public static final class_1844 field_49274 = new class_1844(List.of());

    public Iterable<String> method_57397() {
        return effects;
    }
}
