// Stand-in for Minecraft's TextFieldWidget: a one-line text input with a cursor.
package net.minecraft;

public class class_342 implements class_364 {
    private final class_327 font;
    private final int x, y, width, height;
    private String text = "";
    private int maxLength = 32, cursor, firstShown, editableColor = 0xFFE0E0E0;
    private boolean drawsBackground = true, visible = true, focused;
    private class_2561 placeholder;

    /** The message argument names the field for narration in the game; it is not drawn here. */
    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_1862(boolean visible) {
        this.visible = visible;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
    }

    public String method_1882() {
        return text;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        int tx = x, ty = y, room = width;
        if (drawsBackground) {
            context.method_25294(x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
            tx = x + 4;
            ty = y + (height - 8) / 2;
            room = width - 8;
        }
        if (text.isEmpty()) {
            if (placeholder != null) context.method_51433(font, placeholder.getString(), tx, ty, 0xFF707070, true);
        } else {
            // Scroll so the cursor stays inside the box, then draw as much as fits from there.
            firstShown = Math.min(Math.min(firstShown, cursor), text.length());
            while (font.method_1727(text.substring(firstShown, cursor)) > room) firstShown++;
            int last = text.length();
            while (font.method_1727(text.substring(firstShown, last)) > room) last--;
            context.method_51433(font, text.substring(firstShown, last), tx, ty, editableColor, true);
        }
        // The cursor is drawn on every frame while focused, without the blinking Minecraft's field
        // shows.
        if (focused) {
            int cx = tx + font.method_1727(text.substring(Math.min(firstShown, cursor), cursor));
            context.method_25294(cx, ty - 1, cx + 1, ty + 10, 0xFFD0D0D0);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!visible || mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return false;
        // Only focuses the field, where Minecraft also moves the cursor to the clicked character.
        focused = true;
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!visible || !focused || chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        if (text.length() < maxLength) {
            text = text.substring(0, cursor) + chr + text.substring(cursor);
            cursor++;
        }
        return true;
    }

    /** GLFW key codes. Printable keys are taken too while focused, since they arrive again as typed characters. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!visible || !focused) return false;
        // Modifiers are ignored, so there is no selection, word jump, copy or paste, which
        // Minecraft's field handles with Shift and Ctrl.
        switch (keyCode) {
            case 259 -> { if (cursor > 0) { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; } }
            case 261 -> { if (cursor < text.length()) text = text.substring(0, cursor) + text.substring(cursor + 1); }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return keyCode >= 32 && keyCode < 256; }
        }
        return true;
    }
}
