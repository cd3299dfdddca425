// Stand-in for Minecraft's HandledScreen: a screen over a screen handler, with its panel centred in the window.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected int field_2776, field_2800;
    protected int field_2792 = 176, field_2779 = 166;
    protected int field_25268 = 6, field_25270 = field_2779 - 94;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    public T getScreenHandler() {
        return field_2797;
    }

    /** The panel's top-left corner on the screen, for the game's clicks in panel coordinates. */
    public int panelX() {
        return field_2776;
    }

    public int panelY() {
        return field_2800;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
        method_2389(context, delta, mouseX, mouseY);
        context.method_51448().pushMatrix();
        context.method_51448().translate(field_2776, field_2800);
        method_2388(context, mouseX, mouseY);
        context.method_51448().popMatrix();
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    /** Drawn with the origin at the panel's corner. */
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
    }

    /** Escape (via Screen) or E closes, unless a focused child took the key first. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (super.method_25404(keyCode, scanCode, modifiers)) return true;
        if (keyCode == 69) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        class_310.method_1551().closeHandledScreen();
    }
}
