// Stand-in for Minecraft's AbstractBlock with its Settings.
package net.minecraft;

public abstract class class_4970 {
    protected final class_2251 settings;

    protected class_4970(class_2251 settings) {
        this.settings = settings;
    }

    public static class class_2251 {
        public class_5321<class_2248> registryKey;
        public class_2498 soundGroup;
        public float hardness;
        public float resistance;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_63500(class_5321<class_2248> key) {
            this.registryKey = key;
            return this;
        }

        public class_2251 method_9626(class_2498 group) {
            this.soundGroup = group;
            return this;
        }

        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            // Resistance is stored as given; the game's Settings clamps a negative resistance to
            // zero.
            this.resistance = resistance;
            return this;
        }
    }
}
