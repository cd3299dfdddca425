// Stand-in for Minecraft's PlayerAdvancementTracker: one player's advancement progress.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2985 {
    private class_3222 field_13391;
    private final Map<class_2960, class_167> progress = new HashMap<>();

    public class_2985(class_3222 owner) {
        this.field_13391 = owner;
    }

    public class_167 method_12882(class_8779 advancement) {
        return progress.computeIfAbsent(advancement.comp_1919(), id -> new class_167(advancement.criteria()));
    }

    /** Grants one criterion; true when it was newly obtained. */
    public boolean method_12878(class_8779 advancement, String criterion) {
        class_167 p = method_12882(advancement);
        boolean wasDone = p.method_740();
        if (!p.obtain(criterion)) return false;
        if (!wasDone && p.method_740()) {
            // Only prints the announcement, where Minecraft broadcasts it to chat and also grants
            // the advancement's rewards.
            System.out.println("[server] " + field_13391.name() + " has made the advancement [" + advancement.comp_1919() + "]");
        }
        return true;
    }
}
