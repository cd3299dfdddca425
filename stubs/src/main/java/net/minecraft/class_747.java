// Stand-in for Minecraft's SimpleNamedScreenHandlerFactory: a menu factory with a title.
package net.minecraft;

public class class_747 implements class_3908 {
    private final Factory factory;
    private final class_2561 title;

    public class_747(Factory factory, class_2561 title) {
        this.factory = factory;
        this.title = title;
    }

    @Override
    public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player) {
        return factory.createMenu(syncId, inventory, player);
    }

    @Override
    public class_2561 getDisplayName() {
        return title;
    }

    @FunctionalInterface
    public interface Factory {
        class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player);
    }
}
