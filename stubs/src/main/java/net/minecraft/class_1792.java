// Stand-in for Minecraft's Item with its Settings.
package net.minecraft;

public class class_1792 implements class_1935 {
    protected final class_1793 settings;

    public class_1792(class_1793 settings) {
        this.settings = settings;
        // The game refuses an item built without its registry key.
        if (settings.registryKey == null) throw new NullPointerException("Item id not set");
    }

    @Override
    public class_1792 asItem() {
        return this;
    }

    @Override
    public String toString() {
        return settings.registryKey.value().toString();
    }

    public static class class_1793 {
        public class_5321<class_1792> registryKey;
        public boolean blockPrefixedTranslationKey;

        public class_1793 method_63686(class_5321<class_1792> key) {
            this.registryKey = key;
            return this;
        }

        /**
         * Only sets a flag here, where the game sets the item's translation key to the
         * block-prefixed one.
         */
        public class_1793 method_63685() {
            this.blockPrefixedTranslationKey = true;
            return this;
        }
    }
}
