// Stand-in for Minecraft's Screen: a full-window GUI that passes input on to its child elements.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    protected int field_22789, field_22790;
    protected class_327 field_22793;
    private final class_2561 title;
    private final List<class_364> children = new ArrayList<>();
    private boolean focused;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Game entry: lays the screen out for a window of the given size. */
    public void init(class_327 textRenderer, int width, int height) {
        field_22793 = textRenderer;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    public class_2561 getTitle() {
        return title;
    }

    protected void method_25426() {
    }

    /**
     * Draws nothing in this stub, whereas the game's Screen draws its background and every added
     * drawable widget here.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    /** Game entry: leaves this screen for none. */
    public void close() {
        class_310.method_1551().setScreen(null);
    }

    private class_364 focusedChild() {
        for (class_364 child : children) if (child.method_25370()) return child;
        return null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : children) {
            if (child.method_25402(mouseX, mouseY, button)) {
                for (class_364 other : children) other.method_25365(other == child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Offers the scroll to each child in turn until one takes it, whereas the game's Screen
        // gives it only to the child under the mouse.
        for (class_364 child : children) if (child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key 256 (GLFW escape) always closes here; the game's Screen first asks shouldCloseOnEsc.
        if (keyCode == 256) {
            close();
            return true;
        }
        class_364 child = focusedChild();
        return child != null && child.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        class_364 child = focusedChild();
        return child != null && child.method_25400(chr, modifiers);
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }
}
