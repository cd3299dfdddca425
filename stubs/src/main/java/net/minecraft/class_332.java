// Stand-in for Minecraft's DrawContext: fills and text drawn onto a BufferedImage through a 2D matrix stack.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class class_332 {
    private final Graphics2D g;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public class_332(BufferedImage image) {
        g = image.createGraphics();
        class_327.hints(g);
        g.setComposite(AlphaComposite.SrcOver);
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    /** Points the AWT transform at the current matrix; the Matrix3x2f columns map directly onto AffineTransform's. */
    private void applyMatrix() {
        Matrix3x2f m = matrices;
        g.setTransform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
    }

    /** Fills the rectangle between the two corners, blending by the colour's alpha. */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        applyMatrix();
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws text whose top is at y and returns the x where it ends. */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) color |= 0xFF000000;
        applyMatrix();
        int end = x;
        for (int pass = shadow ? 0 : 1; pass < 2; pass++) {
            int cx = x, c = color, off = 1 - pass;
            boolean bold = false;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\u00a7') {
                    int k = ++i < text.length() ? class_327.code(text.charAt(i)) : -1;
                    if (k >= 0 && k < 16) { c = (color & 0xFF000000) | class_327.PALETTE[k]; bold = false; }
                    else if (k == class_327.BOLD) bold = true;
                    else if (k == class_327.RESET) { c = color; bold = false; }
                    continue;
                }
                // The shadow is the colour at a quarter brightness, one pixel down and right.
                int drawn = pass == 0 ? (c & 0xFF000000) | ((c & 0xFCFCFC) >> 2) : c;
                g.setColor(new Color(drawn, true));
                g.setFont(bold ? font.bold : font.font);
                g.drawString(String.valueOf(ch), cx + off, y + off + class_327.BASELINE);
                cx += font.charWidth(ch, bold);
            }
            end = cx;
        }
        return end;
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.string(), x, y, color, shadow);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }
}
