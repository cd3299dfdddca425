// Stand-in for Minecraft's TextRenderer: measures and wraps text with an AWT font, § codes included.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /** Minecraft's 16 text colours, indexed by the digit after §. */
    static final int[] PALETTE = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    /** Code meanings returned by {@link #code}: 0-15 palette colour, BOLD, RESET, -1 anything else. */
    static final int BOLD = 16, RESET = 17;
    /** Distance from the y passed to a draw call down to the baseline; capitals are about 8 px tall. */
    static final int BASELINE = 8;

    final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11), bold = font.deriveFont(Font.BOLD);
    private final FontMetrics plainMetrics, boldMetrics;

    public class_327() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        hints(g);
        plainMetrics = g.getFontMetrics(font);
        boldMetrics = g.getFontMetrics(bold);
        g.dispose();
    }

    /** The rendering hints used both to measure and to draw, so widths match what is drawn. */
    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    static int code(char c) {
        int i = "0123456789abcdef".indexOf(Character.toLowerCase(c));
        if (i >= 0) return i;
        c = Character.toLowerCase(c);
        return c == 'l' ? BOLD : c == 'r' ? RESET : -1;
    }

    int charWidth(char c, boolean isBold) {
        return (isBold ? boldMetrics : plainMetrics).charWidth(c);
    }

    /** Width in pixels of the drawn text; § codes take no room. */
    public int method_1727(String s) {
        int w = 0;
        boolean isBold = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7') {
                if (++i < s.length() && code(s.charAt(i)) >= 0) isBold = code(s.charAt(i)) == BOLD;
                continue;
            }
            w += charWidth(c, isBold);
        }
        return w;
    }

    /** Breaks text into lines no wider than maxWidth, at spaces where possible. Each line starts with the § codes in effect. */
    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        String s = text.getString(), prefix = "";
        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        while (start < s.length()) {
            int i = start, lastSpace = -1;
            while (i < s.length() && s.charAt(i) != '\n') {
                if (s.charAt(i) == '\u00a7') { i += 2; continue; }
                if (s.charAt(i) == ' ') lastSpace = i;
                if (i > start && method_1727(prefix + s.substring(start, i + 1)) > maxWidth) break;
                i++;
            }
            i = Math.min(i, s.length());
            int end = i, next = i;
            if (i < s.length() && s.charAt(i) == '\n') next = i + 1;
            else if (i < s.length() && lastSpace > start) { end = lastSpace; next = lastSpace + 1; }
            String line = prefix + s.substring(start, end);
            lines.add(() -> line);
            prefix = activeCodes(line);
            start = next;
        }
        return lines;
    }

    /** The § codes (colour, then bold) in effect at the end of s. */
    private static String activeCodes(String s) {
        char colour = 0;
        boolean isBold = false;
        for (int i = 0; i + 1 < s.length(); i++) {
            if (s.charAt(i) != '\u00a7') continue;
            int k = code(s.charAt(++i));
            if (k >= 0 && k < 16) { colour = s.charAt(i); isBold = false; }
            else if (k == BOLD) isBold = true;
            else if (k == RESET) { colour = 0; isBold = false; }
        }
        return (colour != 0 ? "\u00a7" + colour : "") + (isBold ? "\u00a7l" : "");
    }
}
