// Stand-in for Minecraft's AdvancementProgress: the criteria obtained so far.
package net.minecraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class class_167 {
    private final List<String> criteria;
    private final Set<String> obtained = new HashSet<>();

    public class_167(List<String> criteria) {
        this.criteria = criteria;
    }

    public boolean method_740() {
        return obtained.containsAll(criteria);
    }

    /** True when the criterion was not obtained before. */
    public boolean obtain(String criterion) {
        return criteria.contains(criterion) && obtained.add(criterion);
    }
}
