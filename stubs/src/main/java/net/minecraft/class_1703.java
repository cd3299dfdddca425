// Stand-in for Minecraft's ScreenHandler: a menu with a sync id and int properties. As in the
// game, the server sends each property whose value changed since the last send, as a short.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    private final class_3917<?> type;
    public final int syncId;
    private final List<class_3913> properties = new ArrayList<>();
    private final List<Integer> tracked = new ArrayList<>();

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.syncId = syncId;
    }

    public class_3917<?> getType() {
        return type;
    }

    protected void method_17360(class_3913 delegate) {
        properties.add(delegate);
        for (int i = 0; i < delegate.method_17389(); i++) tracked.add(null);
    }

    public abstract boolean method_7597(class_1657 player);

    public abstract class_1799 method_7601(class_1657 player, int index);

    /** Calls the listener with (index, value as short) for each property that changed. */
    public void sendPropertyUpdates(java.util.function.BiConsumer<Integer, Short> listener) {
        int index = 0;
        for (class_3913 delegate : properties) {
            for (int i = 0; i < delegate.method_17389(); i++, index++) {
                int value = delegate.method_17390(i);
                Integer last = tracked.get(index);
                if (last == null || last != value) {
                    tracked.set(index, value);
                    listener.accept(index, (short) value);
                }
            }
        }
    }

    /** The client's side of a property update. */
    public void setProperty(int index, int value) {
        for (class_3913 delegate : properties) {
            if (index < delegate.method_17389()) {
                delegate.method_17391(index, value);
                return;
            }
            index -= delegate.method_17389();
        }
    }
}
