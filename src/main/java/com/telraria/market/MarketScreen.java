/*
 * Client screen for a trading terminal. It draws one of ten pages chosen by the page field, turns
 * clicks into page changes or outgoing packets, and takes server replies back through
 * receiveMoneyManResponse and receiveShopSync. All layout is written for a fixed 720x380 panel.
 * computeScale picks a shrink factor on each render, method_2389 applies it as a matrix transform,
 * and toVirtualX/toVirtualY map mouse positions back, so the renderers and method_25402 can share
 * the same hard-coded rectangles. Market figures are read fresh from field_2797 on every render.
 * Quantities travel in tenths, and fields such as tradeQty, historyView and statusMsg are shared
 * by several pages.
 */
package com.telraria.market;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_2817;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_465;
import net.minecraft.class_5481;

public class MarketScreen extends class_465<MarketMenu> {

    /**
     * Fixed panel size in layout units. Every page position below is an offset from the panel
     * origin inside this box, and computeScale shrinks the whole box to fit smaller windows rather
     * than moving anything.
     */
    private static final int W = 720, H = 380;
    private static final int C_BG      = 0xFF0C0C18;
    private static final int C_BG_ALT  = 0xFF101020;
    private static final int C_BORDER  = 0xFF1E1E3A;
    private static final int C_BORDER_L= 0xFF2A2A4A;
    private static final int C_TITLE   = 0xFFD4AA00;
    private static final int C_LIME    = 0xFF55FF55;
    private static final int C_RED     = 0xFFFF5555;
    private static final int C_WHITE   = 0xFFFFFFFF;
    private static final int C_GRAY    = 0xFFAAAAAA;
    private static final int C_DIM     = 0xFF555555;
    private static final int C_BTN     = 0xFF1A1A30;
    private static final int C_BTN_H   = 0xFF252545;
    private static final int C_BTN_BRD = 0xFF2D2D50;

    // Pages: 0=overview, 1=sector, 2=trade, 3=accounts, 4=analytics, 5=moneyman, 6=shop, 7=crypto, 8=coin(DS), 9=DEM
    private int page = 0;
    /**
     * -1 means no sector is chosen. renderSector then draws nothing past the frame, and
     * sendFundTradePacket does nothing. The Back click on page 1 puts it back to -1.
     */
    private int selectedSector = -1;
    /**
     * Index into field_2797's stock list for page 2. While it is -1, renderTrade returns at once,
     * and sendTradePacket and sendInvestPacket send nothing.
     */
    private int selectedStockIdx = -1;

    // -- Coins & DEM (Digital Specs) page state --
    private int selectedCoinIdx = -1;
    /**
     * Coin presets are in the same tenths scale as tradeQty, so 10 is one coin and 1_000_000 is
     * 100k coins. They pair index for index with COIN_QTY_LABELS.
     */
    private static final int[] COIN_QTY = {10, 100, 1000, 10000, 100000, 1_000_000};
    private static final String[] COIN_QTY_LABELS = {"1", "10", "100", "1k", "10k", "100k"};
    /**
     * Quantity in tenths, shared by the stock, fund and coin pages: 100 means 10 shares and -1
     * means MAX. Opening a stock sets it to 100 and opening a coin sets it to 1000. Entering or
     * leaving the sector page while it is -1 also resets it to 100.
     */
    private int tradeQty = 100;
    /**
     * Number of history points fetched for the large graph. The trade page and the coin page both
     * read it, so a 30D choice on one carries over to the other.
     */
    private int historyView = 7; // 7, 14, or 30 days
    /**
     * Second step of the invest flow on page 2. While it is true, the buy/sell/invest row is
     * replaced by Confirm and Nevermind. Confirm, Nevermind and the page's Back button all clear
     * it.
     */
    private boolean investConfirm = false;
    private String statusMsg = "";
    /**
     * Set to 60 by each send method and counted down once per method_25394 call. The status text
     * therefore lasts for a fixed number of render calls, not a fixed time.
     */
    private int statusTicks = 0;
    /**
     * Wall-clock milliseconds of the last init. It is the zero point for the overview ticker
     * animation.
     */
    private long openTick = 0;
    /**
     * Stock quantity presets in tenths; QTY_LABELS shows each one divided by ten. The MAX chip is
     * drawn just after the last preset, at x+120+6*50.
     */
    private static final int[] QTY_OPTIONS = {10, 50, 100, 250, 500, 1000};
    private static final String[] QTY_LABELS = {"1", "5", "10", "25", "50", "100"};

    /**
     * Chat log with the player's questions at even indexes and replies at odd ones. renderMoneyMan
     * relies on that parity to choose a prefix for each entry, so entries are added and removed in
     * pairs.
     */
    private final List<String> moneyManChat = new ArrayList<>();
    private class_342 moneyManInput;
    /** Wall-clock time (ms) before which no new question is sent. */
    private long moneyManCooldownUntil = 0;
    /**
     * Picked once when the screen object is created. Re-inits and redraws keep the same name, and
     * it appears only while the chat is empty.
     */
    private final String greetingPet = pet();
    /**
     * Number of wrapped lines scrolled up from the bottom; 0 shows the newest. renderMoneyMan
     * stores mmTotalLines so that the scroll handler can clamp before the next draw.
     */
    private int mmScrollOffset = 0;
    private int mmTotalLines = 0;

    private int shopCategory = 0;
    /**
     * The owned tag ids and the equipped tag id, both replaced by receiveShopSync. The shop page
     * reads them to choose Purchase, Equip or Unequip for each row.
     */
    private final Set<String> ownedTags = new HashSet<>();
    private String activeTag = "";
    private boolean shopSynced = false;

    /**
     * Written by computeScale on every render and on init: the shrink factor, and the screen
     * position of the panel's top-left corner after scaling.
     */
    private float uiScale = 1.0f;
    private float panelX = 0, panelY = 0;

    /**
     * Four frames cycled by renderOverview every 400 ms. The frame two steps ahead is shown on the
     * other side of the title, so the two sides never match.
     */
    private static final String[] TICKER_FRAMES = {
        "\u00a7a\u25B2 \u00a76\u25C6 \u00a7c\u25BC",
        "\u00a7c\u25BC \u00a76\u25C7 \u00a7a\u25B2",
        "\u00a7a\u25B2 \u00a7c\u25BC \u00a76\u25C6",
        "\u00a76\u25C7 \u00a7a\u25B2 \u00a7c\u25BC"
    };

    public MarketScreen(MarketMenu menu, class_1661 inv, class_2561 title) {
        super(menu, inv, title);
        this.field_2792 = W;  this.field_2779 = H;
        this.field_25270 = -999; this.field_25268 = -999;
    }

    /**
     * Builds the Money Man input once per init and registers it with method_25429. Its position
     * comes from the screen size and W,H, and it is later drawn inside the panel transform and
     * clicked with remapped coordinates. It starts with method_1862(false), and renderPanel sets
     * that to page == 5 on every render.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // Resetting this restarts the overview ticker at its first frame each time the screen is
        // initialised.
        this.openTick = System.currentTimeMillis();
        int cx = (this.field_22789 - W) / 2, cy = (this.field_22790 - H) / 2;
        moneyManInput = new class_342(this.field_22793, cx + 16, cy + H - 24, W - 80, 16, class_2561.method_43470("Ask Money Man..."));
        moneyManInput.method_1880(120);
        moneyManInput.method_1858(true);
        moneyManInput.method_1862(false);
        moneyManInput.method_1868(0xFFFFFFFF);
        moneyManInput.method_47404(class_2561.method_43470("\u00a78Type your question here..."));
        this.method_25429(moneyManInput);
        // Called here so that panelX, panelY and uiScale are valid before the first render or the
        // first click is mapped.
        computeScale();
    }
    /**
     * Example: a 648x360 screen gives sx = 640/720 ≈ 0.889 and sy = 352/380 ≈ 0.926, so uiScale ≈
     * 0.889. Then panelX = floor((648-640)/2) = 4 and panelY = floor((360-337.8)/2) = 11. At scale
     * 1 the panel stays at field_2776/field_2800, which makes method_2389's translate zero and its
     * scale the identity.
     */
    private void computeScale() {
        // Fit the 720x380 panel into the screen with a little margin, never upscaling.
        float sx = (this.field_22789 - 8) / (float) W;
        float sy = (this.field_22790 - 8) / (float) H;
        float s = Math.min(sx, sy);
        // Any factor of 1 or more is treated as exactly 1, so the panel keeps its native size on
        // large screens.
        if (s >= 1.0f) {
            uiScale = 1.0f;
            panelX = this.field_2776;
            panelY = this.field_2800;
        } else {
            // The 0.2 floor stops a very small window from shrinking the panel to nothing. Below
            // that size the panel simply extends past the screen edges.
            uiScale = Math.max(0.2f, s);
            panelX = (float) Math.floor((this.field_22789 - W * uiScale) / 2.0);
            panelY = (float) Math.floor((this.field_22790 - H * uiScale) / 2.0);
        }
    }

    /** Screen mouse space to the layout's virtual space. */
    private double toVirtualX(double mx) { return this.field_2776 + (mx - panelX) / uiScale; }
    /**
     * Inverse of method_2389's transform, screen = panelX + uiScale*(v - field_2776). Example:
     * with uiScale 0.5, panelX 10 and field_2776 0, a mouse at screen x 110 maps to layout x 200.
     */
    private double toVirtualY(double my) { return this.field_2800 + (my - panelY) / uiScale; }

    /**
     * Recomputes the scale on each render, so a window resize takes effect at once. The mouse
     * coordinates are remapped before renderPanel, so every hover test uses layout coordinates.
     */
    @Override
    protected void method_2389(class_332 g, float partial, int mx, int my) {
        computeScale();
        int x = this.field_2776, y = this.field_2800;
        // Virtual space from here on: layout math is the same as at 1.0 scale.
        mx = (int) Math.floor(toVirtualX(mx));
        my = (int) Math.floor(toVirtualY(my));
        g.method_51448().pushMatrix();
        // Translating before scaling maps layout point x onto panelX and makes each layout unit
        // uiScale pixels. Swapping the two calls would scale the offset as well.
        g.method_51448().translate(panelX - uiScale * x, panelY - uiScale * y);
        g.method_51448().scale(uiScale, uiScale);
        // The try/finally pops the matrix even if a page renderer throws, keeping the push/pop
        // pair balanced for whatever draws next.
        try {
            renderPanel(g, x, y, mx, my);
        } finally {
            g.method_51448().popMatrix();
        }
    }

    /**
     * Draws the shared frame, lighter on the top and left edges and darker on the bottom and
     * right, then the current page. A page value outside 0..9 leaves only the frame.
     */
    private void renderPanel(class_332 g, int x, int y, int mx, int my) {
        g.method_25294(x, y, x+W, y+H, C_BG);
        g.method_25294(x, y, x+W, y+1, C_BORDER_L);
        g.method_25294(x, y+H-1, x+W, y+H, C_BORDER);
        g.method_25294(x, y, x+1, y+H, C_BORDER_L);
        g.method_25294(x+W-1, y, x+W, y+H, C_BORDER);
        g.method_25294(x+1, y+1, x+W-1, y+2, C_BORDER);
        g.method_25294(x+1, y+H-2, x+W-1, y+H-1, C_BORDER);

        switch (page) {
            case 0 -> renderOverview(g, x, y, mx, my);
            case 1 -> renderSector(g, x, y, mx, my);
            case 2 -> renderTrade(g, x, y, mx, my);
            case 3 -> renderAccounts(g, x, y, mx, my);
            case 4 -> renderAnalytics(g, x, y, mx, my);
            case 5 -> renderMoneyMan(g, x, y, mx, my);
            case 6 -> renderShop(g, x, y, mx, my);
            case 7 -> renderCryptoList(g, x, y, mx, my);
            case 8 -> renderCoinDetail(g, x, y, mx, my);
            case 9 -> renderDemPage(g, x, y, mx, my);
        }
        // The input exists only after init. It is drawn last, so it sits on top of the Money Man
        // page, and is hidden on every other page.
        if (moneyManInput != null) {
            moneyManInput.method_1862(page == 5);
            if (page == 5) moneyManInput.method_25394(g, mx, my, 0);
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float partial) {
        // The status countdown runs after the superclass has drawn, so a message set during a
        // click is shown for at least one render before it starts counting down.
        super.method_25394(g, mx, my, partial);
        if (statusTicks > 0) statusTicks--;
    }

    /**
     * Left empty; every label and title is drawn by the page renderers inside method_2389's
     * transform.
     */
    @Override
    protected void method_2388(class_332 g, int mx, int my) {}

    /**
     * One-pixel divider across the panel at row y, inset 6 px on each side.
     */
    private void sep(class_332 g, int x, int y) { g.method_25294(x+6, y, x+W-6, y+1, C_BORDER); }

    // ==========================================
    // PHYSICAL 3D BUTTON -- press feedback (panel space)
    // ==========================================
    // Push animation for the button under the last click: fast press, slower release.
    // Uses wall-clock time so it is frame-rate independent and ~200 ms end to end.
    private double pressX = -1, pressY = -1;
    /**
     * Recorded by method_25402 on every left click, whether or not anything was hit. btn animates
     * only a button whose rectangle contains (pressX, pressY), and both start at -1, so nothing
     * animates before the first click.
     */
    private long pressAt = 0;
    private static final long PRESS_MS = 200;

    /** Filled button with a press animation and a resting drop shadow. */
    private void btn(class_332 g, int x0, int y0, int x1, int y1, int color) {
        // Example timeline: dt = 60 ms gives t = 0.3 and depth 1, so the face drops 2 px. dt = 130
        // ms gives t = 0.65 and depth 0.5, which smoothstep leaves at 0.5, so drop rounds to 1.
        // The dt >= 0 check ignores a pressAt that lies ahead of the clock.
        long dt = System.currentTimeMillis() - pressAt;
        double depth = 0; // 0 = rest, 1 = fully pushed
        if (dt >= 0 && dt < PRESS_MS && pressX >= x0 && pressX < x1 && pressY >= y0 && pressY < y1) {
            double t = dt / (double) PRESS_MS;
            // Down fast (0..0.3), release slower (0.3..1).
            depth = t < 0.3 ? (t / 0.3) : (1.0 - (t - 0.3) / 0.7);
            depth = depth * depth * (3 - 2 * depth); // smoothstep the eased depth
        }
        int drop = (int) Math.round(depth * 2); // face offset, up to 2px when pushed
        // With C_BTN 0xFF1A1A30, light scales the channels 26 and 48 by 1.45 to 38 and 70
        // (0xFF262646), and dark scales them to 14 and 26 (0xFF0E0E1A).
        int face = shade(color, 1.0 - 0.22 * depth); // face darkens a touch as it's pushed
        int light = shade(color, 1.45);
        int dark = shade(color, 0.55);

        // Drop shadow only while the button rests.
        if (drop == 0) {
            g.method_25294(x0, y1, x1, y1 + 1, 0x80000000);
            g.method_25294(x1, y0 + 1, x1 + 1, y1 + 1, 0x60000000);
        }

        // The face moves down by drop pixels instead of shrinking, so a pressed button overlaps
        // the row below it by up to 2 px.
        int top = y0 + drop, bottom = y1 + drop;
        g.method_25294(x0, top, x1, bottom, face);
        // Bevels invert when pressed so it reads as physically depressed.
        if (drop == 0) {
            g.method_25294(x0, top, x1, top + 1, light);            // top highlight
            g.method_25294(x0, top, x0 + 1, bottom, light);         // left highlight
            g.method_25294(x0, bottom - 1, x1, bottom, dark);       // bottom shadow
            g.method_25294(x1 - 1, top, x1, bottom, dark);          // right shadow
        } else {
            g.method_25294(x0, top, x1, top + 1, dark);
            g.method_25294(x0, top, x0 + 1, bottom, dark);
            g.method_25294(x0, bottom - 1, x1, bottom, shade(color, 1.15));
        }
    }

    /** Multiply the RGB channels of an ARGB color by factor. */
    private static int shade(int argb, double factor) {
        // Alpha is copied unchanged. Each colour channel is rounded, then capped at 255 so factors
        // above 1 cannot carry into the next channel. Example: 0xFF2A2A4A times 1.45 gives 61, 61
        // and 107, that is 0xFF3D3D6B.
        int a = (argb >>> 24) & 0xFF;
        int r = (int) Math.round(((argb >> 16) & 0xFF) * factor);
        int gr = (int) Math.round(((argb >> 8) & 0xFF) * factor);
        int b = (int) Math.round((argb & 0xFF) * factor);
        return (a << 24)
                | (Math.min(255, r) << 16)
                | (Math.min(255, gr) << 8)
                | Math.min(255, b);
    }

    // ==========================================
    // SMOOTH SPARKLINE -- Catmull-Rom (panel space)
    // ==========================================

    private void drawSparkline(class_332 g, int sx, int sy, int sw, int sh, int[] values, int lineColor, int fillColor) {
        // Fewer than two points draw nothing at all, not even the dark background.
        if (values == null || values.length < 2) return;

        // Calculate min/max with expanded range for fluctuation
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        
        // Expand range: ensure at least 5% of the mid value as range
        int centerY = (min + max) / 2;
        int minRange = Math.max(centerY / 20, 2);  // at least 5% of price
        
        // A nearly flat series gets a band of at least 5% of its midpoint, so small moves are not
        // stretched to full height. Example: all values 500 give centerY 500 and minRange 25, and
        // the band becomes 488..512.
        if (max - min < minRange) {
            min = centerY - minRange / 2;
            max = centerY + minRange / 2;
        }
        
        if (max <= min) max = min + 1;
        
        float range = max - min;

        // Draw background subtly
        g.method_25294(sx, sy, sx + sw, sy + sh, 0xFF08080F);
        
        int prevPy = -1;

        // Catmull-Rom interpolation per pixel column
        for (int px = 0; px < sw; px++) {
            // Maps each pixel column to a fractional point index. With sw 100 and 7 values, column
            // 50 gives 50/99*6 ≈ 3.03, that is segment 3 at frac 0.03. The last column gives
            // exactly 6, which clamps idx to 5 with frac 1, so the curve ends on the last value.
            float progress = (float) px / (sw - 1) * (values.length - 1);
            int idx = Math.min((int) progress, values.length - 2);
            float frac = progress - idx;

            // The neighbour indexes clamp at both ends, so the first and last segments reuse the
            // end point as their outer control point.
            float v0 = values[Math.max(idx - 1, 0)];
            float v1 = values[idx];
            float v2 = values[Math.min(idx + 1, values.length - 1)];
            float v3 = values[Math.min(idx + 2, values.length - 1)];

            // Catmull-Rom spline: smooth through all points
            float val = v1 + 0.5f * frac * (v2 - v0
                + frac * (2*v0 - 5*v1 + 4*v2 - v3 + frac * (3*(v1 - v2) + v3 - v0)));

            // Maps a value to a row: min lands on the bottom row sy+sh-1 and max lands near the
            // top. Spline overshoot can go outside that range, so the clamp keeps the 2 px line
            // inside the box, with sy+sh-2 as its lowest start.
            int py = sy + sh - 1 - (int) ((val - min) / range * (sh - 2));
            py = Math.max(sy, Math.min(sy + sh - 2, py));

            // 1. Fill below the line
            if(fillColor!=0){
                // The fill starts two rows below the line so it never covers it. A fillColor of 0
                // turns the fill off.
                g.method_25294(sx + px, py + 2, sx + px + 1, sy + sh, fillColor);
            }

            // 2. Draw main smooth line with thickness (2px for better visibility on dark bg)
            g.method_25294(sx + px, py, sx + px + 1, py + 2, lineColor); 
            
            // 3. Vertical fill for steep slopes to avoid gaps
            if (prevPy != -1 && Math.abs(py - prevPy) > 2) {
                // When neighbouring columns differ by more than 2 rows, a vertical run joins them.
                // Without it, steep slopes would show as separate dots.
                int yS = Math.min(py, prevPy);
                int yE = Math.max(py, prevPy);
                g.method_25294(sx + px, yS, sx + px + 1, yE + 1, lineColor);
            }
            
            prevPy = py;
        }
        
        // Top and bottom border
        g.method_25294(sx, sy, sx + sw, sy+1, 0xFF1A1A2A);
        g.method_25294(sx, sy+sh-1, sx + sw, sy+sh, 0xFF1A1A2A);
    }

    /**
     * Averages the 7 most recent history points over every stock in the sector, using integer
     * division. h = 0 is stored at index 6, so the newest point is on the right. A sector with no
     * stocks returns seven zeros, which drawSparkline shows as a flat line.
     */
    private int[] getSectorSparkline(int sectorIdx) {
        int[] result = new int[7];
        int[] indices = this.field_2797.getStockIndicesForSector(sectorIdx);
        if (indices.length == 0) return result;
        for (int h = 0; h < 7; h++) {
            int sum = 0;
            for (int si : indices) sum += this.field_2797.getStockHistory(si, h);
            result[6 - h] = sum / indices.length;
        }
        return result;
    }

    /**
     * Same orientation as the sector version: history index 0 goes to the last slot, so the graph
     * reads oldest to newest from left to right.
     */
    private int[] getStockSparkline(int stockIdx, int length) {
        int[] result = new int[length];
        for (int h = 0; h < length; h++) result[length - 1 - h] = this.field_2797.getStockHistory(stockIdx, h);
        return result;
    }

    // ==========================================
    // PAGE 0: OVERVIEW (panel space)
    // ==========================================

    private void renderOverview(class_332 g, int x, int y, int mx, int my) {

        // Example: 1000 ms after init gives 1000/400 = 2, so the left side shows frame 2 and the
        // right side frame 0.
        int frame = (int)((System.currentTimeMillis() - openTick) / 400) % TICKER_FRAMES.length;
        g.method_25300(this.field_22793, TICKER_FRAMES[frame] + "  \u00a76\u00A7lMARKET TERMINAL  "
                + TICKER_FRAMES[(frame+2)%TICKER_FRAMES.length], x+W/2, y+8, C_TITLE);
        sep(g, x, y+20);

        // Net worth on this page is cash plus portfolio only; savings balances are not included.
        int cash = this.field_2797.getPlayerEmeralds();
        int portfolio = this.field_2797.getPortfolioValue();
        g.method_51433(this.field_22793, "Cash:", x+16, y+28, C_GRAY, false);
        g.method_51433(this.field_22793, cash + "e", x+50, y+28, C_LIME, false);
        g.method_51433(this.field_22793, "Portfolio:", x+160, y+28, C_GRAY, false);
        g.method_51433(this.field_22793, portfolio + "e", x+220, y+28, C_LIME, false);
        g.method_51433(this.field_22793, "Net Worth:", x+380, y+28, C_GRAY, false);
        g.method_51433(this.field_22793, (cash+portfolio) + "e", x+445, y+28, C_LIME, false);

        sep(g, x, y+42);

        g.method_51433(this.field_22793, "Sector", x+16, y+47, C_DIM, false);
        g.method_51433(this.field_22793, "Chart", x+210, y+47, C_DIM, false);
        g.method_51433(this.field_22793, "Price", x+310, y+47, C_DIM, false);
        g.method_51433(this.field_22793, "Change", x+390, y+47, C_DIM, false);

        sep(g, x, y+58);

        // Row i starts at y+62+i*24 and is 23 px tall for hit tests. method_25402 case 0 uses the
        // same numbers, so the two must be changed together.
        for (int i = 0; i < Commodity.getSectorCount(); i++) {
            int ry = y + 62 + i * 24;
            boolean hover = mx >= x+6 && mx < x+W-6 && my >= ry && my < ry+23;
            btn(g, x+4, ry, x+W-4, ry + 23, hover ? C_BTN_H : (i%2==0 ? C_BG : C_BG_ALT));
            g.method_25294(x+4, ry+23, x+W-4, ry+24, 0xFF08080F);

            g.method_51433(this.field_22793, Commodity.SECTOR_IDS[i], x+16, ry+7, C_TITLE, false);
            g.method_51433(this.field_22793, Commodity.SECTOR_NAMES[i], x+60, ry+7, C_GRAY, false);

            // Sparkline
            int[] sparkData = getSectorSparkline(i);
            // Changes arrive in tenths of a percent: 25 is shown as +2.5%. The sign chooses both
            // the line colour and the fill colour.
            float sch = this.field_2797.getSectorChange(i) / 10.0f;
            int sparkColor = sch >= 0 ? C_LIME : C_RED;
            drawSparkline(g, x+180, ry+3, 100, 17, sparkData, sparkColor, sch >= 0 ? 0xFF0A1A0A : 0xFF1A0A0A);

            g.method_51433(this.field_22793, this.field_2797.getSectorPrice(i) + "e", x+310, ry+7, C_LIME, false);

            float ch = this.field_2797.getSectorChange(i) / 10.0f;
            String arrow = ch >= 0 ? "\u25B2 " : "\u25BC ";
            g.method_51433(this.field_22793, arrow + (ch >= 0 ? "+" : "") + String.format("%.1f%%", ch), x+390, ry+7, ch >= 0 ? C_LIME : C_RED, false);

            g.method_51433(this.field_22793, "\u25B6", x+W-20, ry+7, hover ? C_WHITE : C_DIM, false);
        }

        // The footer and button row sit below the last sector row, so adding sectors pushes them
        // down in both this method and the click handler.
        int botY = y + 62 + Commodity.getSectorCount() * 24;
        sep(g, x, botY+2);
        int evCount = this.field_2797.getEventsCount();
        g.method_51433(this.field_22793, evCount > 0 ? "\u00a76\u26A1 " + evCount + " active event(s)" : "\u00a78No active events", x+16, botY+8, C_DIM, false);
        // Converts ticks to seconds at 20 per second, truncating: 130 ticks shows 6s. Negative
        // values show as 0.
        g.method_51433(this.field_22793, "Next tick: " + Math.max(0, this.field_2797.getTicksUntilNext()/20) + "s", x+380, botY+8, C_DIM, false);

        // Dividends button + Digital Specs + Accounts + Analytics + MoneyMan + Shop
        sep(g, x, botY+20);
        // Six buttons of 108 px with 10 px gaps total 698 px, so the row starts at x+11 and each
        // button is 118 px after the previous one. method_25402 rebuilds the same positions.
        int btnY = botY + 32, btnW = 108, gap = 10;
        int totalBtnW = btnW*6 + gap*5;
        int btnStart = x + (W - totalBtnW) / 2;

        boolean divH = mx >= btnStart && mx < btnStart+btnW && my >= btnY && my < btnY+22;
        btn(g, btnStart, btnY, btnStart+btnW, btnY + 22, divH ? C_BTN_H : C_BTN);
        g.method_25294(btnStart, btnY, btnStart+btnW, btnY+1, C_BTN_BRD);
        g.method_25294(btnStart, btnY+21, btnStart+btnW, btnY+22, C_BORDER);
        g.method_25300(this.field_22793, "Dividends", btnStart+btnW/2, btnY+7, this.field_2797.hasDividendPending() ? C_LIME : C_GRAY);

        // Digital Specs button
        int dsX = btnStart + btnW + gap;
        boolean dsHov = mx >= dsX && mx < dsX + btnW && my >= btnY && my < btnY + 22;
        btn(g, dsX, btnY, dsX + btnW, btnY + 22, dsHov ? C_BTN_H : C_BTN);
        g.method_25294(dsX, btnY, dsX + btnW, btnY+1, C_BTN_BRD);
        g.method_25294(dsX, btnY+21, dsX + btnW, btnY+22, C_BORDER);
        g.method_25300(this.field_22793, "Digital Specs", dsX+btnW/2, btnY+7, 0xFFFFD700);

        // Accounts button
        int accX = dsX + btnW + gap;
        boolean accH = mx >= accX && mx < accX+btnW && my >= btnY && my < btnY+22;
        btn(g, accX, btnY, accX + btnW, btnY + 22, accH ? C_BTN_H : C_BTN);
        g.method_25294(accX, btnY, accX+btnW, btnY+1, C_BTN_BRD);
        g.method_25294(accX, btnY+21, accX+btnW, btnY+22, C_BORDER);
        // Accounts is highlighted only while a limited offer exists and no high-yield balance is
        // held yet.
        boolean hasLimitedOffer = this.field_2797.isLimitedOfferAvail() && this.field_2797.getLimitedBalance() <= 0;
        g.method_25300(this.field_22793, "\u2605 Accounts", accX+btnW/2, btnY+7, hasLimitedOffer ? C_TITLE : C_GRAY);

        // Analytics button
        int anaX = accX + btnW + gap;
        boolean anaH = mx >= anaX && mx < anaX+btnW && my >= btnY && my < btnY+22;
        btn(g, anaX, btnY, anaX + btnW, btnY + 22, anaH ? C_BTN_H : C_BTN);
        g.method_25294(anaX, btnY, anaX+btnW, btnY+1, C_BTN_BRD);
        g.method_25294(anaX, btnY+21, anaX+btnW, btnY+22, C_BORDER);
        g.method_25300(this.field_22793, "\u25CF Analytics", anaX+btnW/2, btnY+7, C_GRAY);

        // MoneyMan button
        int mmX = anaX + btnW + gap;
        boolean mmH = mx >= mmX && mx < mmX+btnW && my >= btnY && my < btnY+22;
        // Advisor and Shop are drawn directly rather than through btn, so they have no press
        // animation or bevel.
        g.method_25294(mmX, btnY, mmX + btnW, btnY + 22, mmH ? 0xFF2A2A1A : 0xFF1A1A10);
        g.method_25294(mmX, btnY, mmX+btnW, btnY+1, 0xFF4A4A2A);
        g.method_25294(mmX, btnY+21, mmX+btnW, btnY+22, 0xFF252515);
        g.method_25300(this.field_22793, "\ud83d\udcbc Advisor", mmX+btnW/2, btnY+7, C_TITLE);

        // Shop button
        int shX = mmX + btnW + gap;
        boolean shH = mx >= shX && mx < shX+btnW && my >= btnY && my < btnY+22;
        g.method_25294(shX, btnY, shX + btnW, btnY + 22, shH ? 0xFF1A2A1A : 0xFF101A10);
        g.method_25294(shX, btnY, shX+btnW, btnY+1, 0xFF2A4A2A);
        g.method_25294(shX, btnY+21, shX+btnW, btnY+22, 0xFF152515);
        g.method_25300(this.field_22793, "\u2B50 Shop", shX+btnW/2, btnY+7, C_LIME);
    }

    // ==========================================
    // PAGE 1: SECTOR DETAIL (with sparklines) (panel space)
    // ==========================================

    private void renderSector(class_332 g, int x, int y, int mx, int my) {
        // Until a sector is chosen, only the frame is drawn.
        if (selectedSector < 0) return;
        String sId = Commodity.SECTOR_IDS[selectedSector];

        // Back button
        boolean bkH = mx >= x+8 && mx < x+65 && my >= y+4 && my < y+18;
        btn(g, x+8, y+4, x + 65, y+18, bkH ? C_BTN_H : C_BTN);
        g.method_25300(this.field_22793, "\u25C0 Back", x+36, y+7, bkH ? C_WHITE : C_GRAY);

        g.method_51433(this.field_22793, "\u00a76\u00A7l" + sId + " \u00a7f- " + Commodity.getSectorName(sId), x+80, y+7, C_WHITE, false);
        g.method_51433(this.field_22793, "Index: " + this.field_2797.getSectorPrice(selectedSector) + "e", x+350, y+7, C_LIME, false);
        sep(g, x, y+22);

        // Column headers with sparkline
        g.method_51433(this.field_22793, "Stock", x+16, y + 27, C_DIM, false);
        g.method_51433(this.field_22793, "Chart", x+170, y + 27, C_DIM, false);
        g.method_51433(this.field_22793, "Price", x+260, y + 27, C_DIM, false);
        g.method_51433(this.field_22793, "Change", x+330, y + 27, C_DIM, false);
        g.method_51433(this.field_22793, "Holdings", x+410, y + 27, C_DIM, false);
        sep(g, x, y+38);

        int[] si = this.field_2797.getStockIndicesForSector(selectedSector);
        // Sectors with more than nine stocks use 18 px rows so that the list and the fund footer
        // still fit. The click handler repeats this choice to keep its hit boxes aligned.
        int rowH = si.length > 9 ? 18 : 22;

        for (int i = 0; i < si.length; i++) {
            int idx = si[i];
            int ry = y + 42 + i * rowH;
            boolean hover = mx >= x+6 && mx < x+W-6 && my >= ry && my < ry+rowH-1;
            btn(g, x+4, ry, x+W-4, ry+rowH-1, hover ? C_BTN_H : (i%2==0 ? C_BG : C_BG_ALT));

            Commodity.StockDef def = Commodity.getStock(this.field_2797.getStockId(idx));
            // (rowH-10)/2 centres the text vertically: it is 6 px down in 22 px rows and 4 px down
            // in 18 px rows.
            g.method_51433(this.field_22793, def != null ? def.displayName : "?", x+16, ry + (rowH-10)/2, C_WHITE, false);

            // Sparkline
            int[] sparkData = getStockSparkline(idx, 7);
            float sch = this.field_2797.getStockChange(idx) / 10.0f;
            drawSparkline(g, x+160, ry+2, 70, rowH-5, sparkData, sch >= 0 ? C_LIME : C_RED, sch >= 0 ? 0xFF0A1A0A : 0xFF1A0A0A);

            g.method_51433(this.field_22793, this.field_2797.getStockPrice(idx) + "e", x+260, ry + (rowH-10)/2, C_LIME, false);
            float ch = this.field_2797.getStockChange(idx) / 10.0f;
            g.method_51433(this.field_22793, (ch>=0?"\u25B2 +":"\u25BC ")+String.format("%.1f%%",ch), x+330, ry + (rowH-10)/2, ch>=0?C_LIME:C_RED, false);
            int h10 = this.field_2797.getStockHoldings(idx);
            // Holdings come in tenths: 25 shows as 2.5, and 0 shows a dash in the dim colour.
            g.method_51433(this.field_22793, h10>0?String.format("%.1f",h10/10.0f):"-", x+420, ry + (rowH-10)/2, h10>0?C_LIME:C_DIM, false);
        }

        // footY depends on the stock count, and method_25402 case 1 computes the same value for
        // the fund buttons.
        int footY = y + 42 + si.length * rowH + 6;
        sep(g, x, footY);

        // Fund
        int fundH10 = this.field_2797.getFundHoldings(selectedSector);
        float fundHoldings = fundH10 / 10.0f;
        int fundPrice = this.field_2797.getSectorPrice(selectedSector);
        // Fund value is truncated: 2.5 shares at 33 gives 82.
        int fundValue = (int)(fundHoldings * fundPrice);
        g.method_51433(this.field_22793, sId + " Fund:", x+16, footY+8, C_TITLE, false);
        if (fundHoldings > 0) g.method_51433(this.field_22793, String.format("%.1f",fundHoldings) + " shares = " + fundValue + "e", x+95, footY+8, C_LIME, false);
        else g.method_51433(this.field_22793, "No fund shares", x+95, footY+8, C_DIM, false);

        // Fund trade buttons
        float fundQty = tradeQty / 10.0f;
        int cash = this.field_2797.getPlayerEmeralds();
        // Fund estimates use the stock fee curve. Buying q shares costs q*price*(1+0.001q),
        // rounded up; selling returns q*price*max(0.5, 1-0.0005q), rounded down. At price 50 and q
        // = 10, a buy is ceil(505) = 505 and a sell is floor(497.5) = 497. Both results are at
        // least 1.
        int estFBuy = Math.max(1, (int)Math.ceil(fundQty * fundPrice * (1.0f + fundQty * 0.001f)));
        int estFSell = Math.max(1, (int)Math.floor(fundQty * fundPrice * Math.max(0.50f, 1.0f - fundQty * 0.0005f)));
        // Buying is shown as possible only if cash covers the estimate and the new total stays at
        // 1000 shares or fewer.
        boolean canFBuy = cash >= estFBuy && fundHoldings + fundQty <= 1000.0f;
        boolean canFSell = fundHoldings >= fundQty;

        int fbuyX = x+16, fbuyY = footY+24, fBtnW = 130, fBtnH = 16;
        boolean fbuyH = mx >= fbuyX && mx < fbuyX + fBtnW && my >= fbuyY && my < fbuyY + fBtnH;
        g.method_25294(fbuyX, fbuyY, fbuyX + fBtnW, fbuyY + fBtnH, fbuyH && canFBuy ? 0xFF1A3A1A : 0xFF0A1A0A);
        g.method_25294(fbuyX, fbuyY, fbuyX + fBtnW, fbuyY+1, canFBuy ? 0xFF2A5A2A : C_BORDER);
        g.method_25300(this.field_22793, "\u25B2 BUY "+(int)fundQty+" ~"+estFBuy+"e", fbuyX+fBtnW/2, fbuyY+4, canFBuy ? C_LIME : C_DIM);

        int fsellX = x+160, fsellY = footY+24;
        boolean fsellH = mx >= fsellX && mx < fsellX + fBtnW && my >= fsellY && my < fsellY + fBtnH;
        g.method_25294(fsellX, fsellY, fsellX + fBtnW, fsellY + fBtnH, fsellH && canFSell ? 0xFF3A1A1A : 0xFF1A0A0A);
        g.method_25294(fsellX, fsellY, fsellX + fBtnW, fsellY+1, canFSell ? 0xFF5A2A2A : C_BORDER);
        g.method_25300(this.field_22793, "\u25BC SELL "+(int)fundQty+" ~"+estFSell+"e", fsellX+fBtnW/2, fsellY+4, canFSell ? C_RED : C_DIM);

        // Counts held stocks and sums their values, truncating each one separately before adding.
        int sv = 0, sc = 0;
        for (int idx : si) {
            int h = this.field_2797.getStockHoldings(idx);
            if (h>0) { sc++; sv += (int)(h/10.0f*this.field_2797.getStockPrice(idx)); }
        }
        g.method_51433(this.field_22793, "Stocks: "+sc+" held, "+sv+"e", x+320, footY+8, C_GRAY, false);
        g.method_51433(this.field_22793, "\u00a78Click stock to trade individually", x+320, footY+28, C_DIM, false);
    }

    // ==========================================
    // PAGE 2: TRADE DETAIL (with price graph + ROI) (panel space)
    // ==========================================

    private void renderTrade(class_332 g, int x, int y, int mx, int my) {
        if (selectedStockIdx < 0) return;
        String stockId = this.field_2797.getStockId(selectedStockIdx);
        Commodity.StockDef def = Commodity.getStock(stockId);
        String name = def != null ? def.displayName : stockId;
        int price = this.field_2797.getStockPrice(selectedStockIdx);
        float change = this.field_2797.getStockChange(selectedStockIdx) / 10.0f;
        // Without a stock definition, the base falls back to the current price, so the Base label
        // then equals Price.
        int base = def != null ? (int) def.basePrice : price;
        float holdings = this.field_2797.getStockHoldings(selectedStockIdx) / 10.0f;
        int holdVal = (int)(holdings * price);
        int cash = this.field_2797.getPlayerEmeralds();

        // Back button
        boolean bkH = mx >= x+8 && mx < x+65 && my >= y+4 && my < y+18;
        btn(g, x+8, y+4, x+65, y+18, bkH ? C_BTN_H : C_BTN);
        g.method_25300(this.field_22793, "\u25C0 Back", x+36, y+7, bkH ? C_WHITE : C_GRAY);
        g.method_25300(this.field_22793, "\u00A7f\u00A7l" + name, x+W/2, y+7, C_WHITE);
        if (def != null) g.method_51433(this.field_22793, def.sectorId, x+W-55, y+7, C_TITLE, false);
        sep(g, x, y+22);

        // Stock info row
        g.method_51433(this.field_22793, "Price:", x+16, y+30, C_GRAY, false);
        g.method_51433(this.field_22793, price+"e", x+55, y+30, C_LIME, false);
        g.method_51433(this.field_22793, (change>=0?"\u25B2 +":"\u25BC ")+String.format("%.1f%%",change), x+120, y+30, change>=0?C_LIME:C_RED, false);
        g.method_51433(this.field_22793, "Base: "+base+"e", x+220, y+30, C_DIM, false);
        g.method_51433(this.field_22793, "Holdings:", x+320, y+30, C_GRAY, false);
        if (holdings>0) g.method_51433(this.field_22793, String.format("%.1f",holdings)+" = "+holdVal+"e", x+375, y+30, C_LIME, false);
        else g.method_51433(this.field_22793, "None", x+375, y+30, C_DIM, false);

        sep(g, x, y+44);

        // -- PRICE HISTORY GRAPH (larger, dominant feature) --
        g.method_51433(this.field_22793, "Price History:", x+16, y + 50, C_DIM, false);

        // Toggle buttons for history range
        int vbY = y + 48;
        // Only the selected range gets the lighter face and a lime top edge. The hit boxes in
        // cases 2 and 8 match these 28x12 chips.
        boolean is7 = historyView == 7, is14 = historyView == 14, is30 = historyView == 30;
        int vb7x = x+105; boolean vb7h = mx >= vb7x && mx < vb7x+28 && my >= vbY && my < vbY+12;
        btn(g, vb7x, vbY, vb7x+28, vbY + 12, is7 ? C_BORDER_L : (vb7h ? C_BTN_H : C_BTN));
        g.method_25294(vb7x, vbY, vb7x+28, vbY+1, is7 ? C_LIME : C_BTN_BRD);
        g.method_25300(this.field_22793, "7D", vb7x+14, vbY+2, is7 ? C_LIME : C_GRAY);

        int vb14x = x+137; boolean vb14h = mx >= vb14x && mx < vb14x+28 && my >= vbY && my < vbY+12;
        btn(g, vb14x, vbY, vb14x+28, vbY + 12, is14 ? C_BORDER_L : (vb14h ? C_BTN_H : C_BTN));
        g.method_25294(vb14x, vbY, vb14x+28, vbY+1, is14 ? C_LIME : C_BTN_BRD);
        g.method_25300(this.field_22793, "14D", vb14x+14, vbY+2, is14 ? C_LIME : C_GRAY);

        int vb30x = x+169; boolean vb30h = mx >= vb30x && mx < vb30x+28 && my >= vbY && my < vbY+12;
        btn(g, vb30x, vbY, vb30x+28, vbY + 12, is30 ? C_BORDER_L : (vb30h ? C_BTN_H : C_BTN));
        g.method_25294(vb30x, vbY, vb30x+28, vbY+1, is30 ? C_LIME : C_BTN_BRD);
        g.method_25300(this.field_22793, "30D", vb30x+14, vbY+2, is30 ? C_LIME : C_GRAY);

        // Draw the big price graph
        int[] history = getStockSparkline(selectedStockIdx, historyView);
        int graphColor = change >= 0 ? C_LIME : C_RED;
        int graphFill = change >= 0 ? 0x200A3A0A : 0x203A0A0A;
        int graphW = W - 80, graphH = 50, graphX = x+16, graphY = y+62;
        // historyView sets both the number of points and, through drawSparkline's column mapping,
        // how far apart they are drawn.
        drawSparkline(g, graphX, graphY, graphW, graphH, history, graphColor, graphFill);

        // Graph axis labels
        int gMin = Integer.MAX_VALUE, gMax = Integer.MIN_VALUE;
        for (int v : history) { gMin = Math.min(gMin, v); gMax = Math.max(gMax, v); }
        if (gMin == Integer.MAX_VALUE) { gMin = 0; gMax = 1; }
        // The labels use the raw extremes divided by 10. drawSparkline may widen the band for a
        // flat series, so the labels mark the data range rather than the edges of the box.
        g.method_51433(this.field_22793, String.format("%.0f", gMax / 10.0f)+"e", x+W-55, graphY + 2, C_DIM, false);
        g.method_51433(this.field_22793, String.format("%.0f", gMin / 10.0f)+"e", x+W-55, graphY + graphH - 10, C_DIM, false);

        sep(g, x, y+118);

        // -- YOUR INVESTMENT: medians and P&L --
        float medBuy = this.field_2797.getMedianBuyPrice(selectedStockIdx) / 10.0f;
        // Median and last prices arrive in tenths, and 0 is treated as no data for that figure.
        float medSell = this.field_2797.getMedianSellPrice(selectedStockIdx) / 10.0f;
        float lastBuy = this.field_2797.getLastBuyPrice(selectedStockIdx) / 10.0f;
        boolean hasTradeHistory = medBuy > 0 || medSell > 0;

        if (hasTradeHistory) {
            g.method_51433(this.field_22793, "Median Buy:", x+16, y+124, C_GRAY, false);
            g.method_51433(this.field_22793, medBuy > 0 ? String.format("%.1f",medBuy)+"e" : "-", x+90, y+124, medBuy > 0 ? C_LIME : C_DIM, false);

            g.method_51433(this.field_22793, "Median Sell:", x+170, y+124, C_GRAY, false);
            g.method_51433(this.field_22793, medSell > 0 ? String.format("%.1f",medSell)+"e" : "-", x+248, y+124, medSell > 0 ? C_RED : C_DIM, false);

            g.method_51433(this.field_22793, "Last Buy:", x+340, y+124, C_GRAY, false);
            g.method_51433(this.field_22793, lastBuy > 0 ? String.format("%.1f",lastBuy)+"e" : "-", x+400, y+124, lastBuy > 0 ? C_WHITE : C_DIM, false);

            // P&L calculation (against the median buy price)
            if (medBuy > 0 && holdings > 0) {
                // P&L is measured against the median buy price. Example: price 120, median buy 100
                // and 5 shares give (120-100)*5 = +100e and (120/100-1)*100 = +20.0%.
                float pl = (price - medBuy) * holdings;
                float plPct = ((price / medBuy) - 1) * 100;
                String plStr = (pl >= 0 ? "+" : "") + String.format("%.0f", pl) + "e (" +
                    (plPct >= 0 ? "+" : "") + String.format("%.1f%%", plPct) + ")";
                g.method_51433(this.field_22793, "P&L:", x+16, y+138, C_GRAY, false);
                g.method_51433(this.field_22793, plStr, x+45, y+138, pl >= 0 ? C_LIME : C_RED, false);
            }
        } else {
            g.method_51433(this.field_22793, "\u00a78No trade history yet", x+16, y+124, C_DIM, false);
        }

        sep(g, x, y+154);

        // Wallet
        g.method_51433(this.field_22793, "Available Cash:", x+16, y+162, C_GRAY, false);
        g.method_51433(this.field_22793, cash + " emeralds", x+110, y+162, C_LIME, false);

        sep(g, x, y+176);

        // Quantity buttons
        g.method_51433(this.field_22793, "Trade Quantity:", x+16, y+184, C_GRAY, false);
        for (int i = 0; i < QTY_OPTIONS.length; i++) {
            int bx = x+120+i*50, by = y+182, bw = 44, bh = 16;
            boolean sel = tradeQty == QTY_OPTIONS[i];
            boolean hov = mx >= bx && mx < bx+bw && my >= by && my < by+bh;
            btn(g, bx, by, bx+bw, by + bh, sel ? C_BORDER_L : (hov ? C_BTN_H : C_BTN));
            g.method_25294(bx, by, bx+bw, by+1, sel ? C_LIME : C_BTN_BRD);
            g.method_25294(bx, by+bh-1, bx+bw, by + bh, sel ? 0xFF225522 : C_BORDER);
            g.method_25300(this.field_22793, QTY_LABELS[i], bx+bw/2, by+4, sel ? C_LIME : C_GRAY);
        }
        int maxBx = x+120+QTY_OPTIONS.length*50, maxBy = y+182, maxBw = 44, maxBh = 16;
        boolean maxSel = tradeQty == -1;
        boolean maxHov = mx >= maxBx && mx < maxBx+maxBw && my >= maxBy && my < maxBy+maxBh;
        btn(g, maxBx, maxBy, maxBx+maxBw, maxBy + maxBh, maxSel ? C_BORDER_L : (maxHov ? C_BTN_H : C_BTN));
        g.method_25294(maxBx, maxBy, maxBx+maxBw, maxBy+1, maxSel ? C_TITLE : C_BTN_BRD);
        g.method_25294(maxBx, maxBy+maxBh-1, maxBx+maxBw, maxBy + maxBh, maxSel ? 0xFF554400 : C_BORDER);
        g.method_25300(this.field_22793, "MAX", maxBx+maxBw/2, maxBy+4, maxSel ? C_TITLE : C_GRAY);

        sep(g, x, y+206);

        // Calculate actual trade values based on MAX mode
        float buyMaxQty, sellMaxQty;
        // For MAX, the buy size solves 0.001p*q² + p*q - cash = 0, the fee curve set equal to
        // cash. Example: price 100 and cash 1100 give disc = 10440 and q ≈ (102.18-100)/0.2 ≈
        // 10.9. That is floored to 10, costing ceil(1000*1.01) = 1010. The result is also capped
        // so holdings stay at 1000 shares or fewer.
        if (tradeQty == -1) {
            // MAX mode: calculate actual max for buy/sell based on cash and holdings
            if (price > 0) {
                float a = 0.001f * price;
                float b = price;
                float c = -cash;
                float disc = b*b - 4*a*c;
                float maxBuyCalc = disc > 0 ? (-b + (float)Math.sqrt(disc)) / (2*a) : 0;
                buyMaxQty = Math.max(0, Math.min((float)Math.floor(maxBuyCalc), 1000.0f - holdings));
            } else buyMaxQty = 0;
            // MAX sells the whole holding, including any fractional tenth.
            sellMaxQty = holdings;
        } else {
            buyMaxQty = tradeQty / 10.0f;
            sellMaxQty = tradeQty / 10.0f;
        }
        // A zero quantity gives a zero estimate; otherwise the same fee curve as the fund buttons
        // applies, with a floor of 1.
        int estBuy = buyMaxQty > 0 ? Math.max(1, (int)Math.ceil(buyMaxQty * price * (1.0f + buyMaxQty * 0.001f))) : 0;
        int estSell = sellMaxQty > 0 ? Math.max(1, (int)Math.floor(sellMaxQty * price * Math.max(0.50f, 1.0f - sellMaxQty * 0.0005f))) : 0;
        boolean canBuy = buyMaxQty > 0 && cash >= estBuy;
        boolean canSell = sellMaxQty > 0;

        int btnW = 220, btnH = 22;
        if (!investConfirm) {
            // BUY button
            int buyX = x+16, buyY = y+214;
            boolean buyHov = mx >= buyX && mx < buyX + btnW && my >= buyY && my < buyY + btnH;
            g.method_25294(buyX, buyY, buyX + btnW, buyY + btnH, buyHov && canBuy ? 0xFF1A3A1A : 0xFF0A1A0A);
            g.method_25294(buyX, buyY, buyX + btnW, buyY+1, canBuy ? 0xFF2A5A2A : C_BORDER);
            g.method_25294(buyX, buyY+btnH-1, buyX + btnW, buyY + btnH, canBuy ? 0xFF153015 : C_BORDER);
            // Show "BUY" with calculated quantity and cost
            g.method_25300(this.field_22793, "\u25B2 BUY " + String.format("%.0f", buyMaxQty) + " ~" + estBuy + "e",
                buyX + btnW / 2, buyY + 7, canBuy ? C_LIME : C_DIM);

            // SELL button
            int sellX = buyX + btnW + 6, sellY = y+214;
            boolean sellHov = mx >= sellX && mx < sellX + btnW && my >= sellY && my < sellY + btnH;
            g.method_25294(sellX, sellY, sellX + btnW, sellY + btnH, sellHov && canSell ? 0xFF3A1A1A : 0xFF1A0A0A);
            g.method_25294(sellX, sellY, sellX + btnW, sellY+1, canSell ? 0xFF5A2A2A : C_BORDER);
            g.method_25294(sellX, sellY+btnH-1, sellX + btnW, sellY + btnH, canSell ? 0xFF301515 : C_BORDER);
            // Show "SELL" with calculated quantity and ESTIMATED value (after fees)
            g.method_25300(this.field_22793, "\u25BC SELL " + String.format("%.0f", sellMaxQty) + " ~" + estSell + "e",
                sellX + btnW / 2, sellY + 7, canSell ? C_RED : C_DIM);

            // Show actual receives on hover
            if (sellHov && canSell) {
                // The tooltip is drawn over the divider at y+206, above the button row, with a
                // background box sized to the measured text.
                String rc = "You receive about " + estSell + " emeralds";
                int rw = this.field_22793.method_1727(rc);
                g.method_25294(x+360-rw/2-5, y+202, x+360+rw/2+5, y+212, C_BG);
                g.method_25300(this.field_22793, rc, x+360, y+204, C_GRAY);
            }

            // INVEST button
            int invX = sellX + btnW + 6, invY = y+214;
            boolean invHov = mx >= invX && mx < invX + btnW && my >= invY && my < invY + btnH;
            g.method_25294(invX, invY, invX + btnW, invY + btnH, invHov ? 0xFF1A2A3A : 0xFF0A1520);
            g.method_25294(invX, invY, invX + btnW, invY+1, 0xFF2A4A6A);
            g.method_25294(invX, invY+btnH-1, invX + btnW, invY + btnH, 0xFF152535);
            g.method_25300(this.field_22793, "\u2606 INVEST ITEMS", invX + btnW / 2, invY + 7, 0xFF55AAFF);
        } else {
            g.method_25300(this.field_22793, "\u00a7eItems from your inventory will be consumed!", x+360, y+215, C_TITLE);
            // Confirm and Nevermind sit 8 px either side of the centre line x+360, each 120 px
            // wide. method_25402 uses the same offsets.
            int cfmW = 120, cfmX = x+360-cfmW-8, cfmY = y+228;
            boolean cfmHov = mx >= cfmX && mx < cfmX+cfmW && my >= cfmY && my < cfmY+btnH;
            g.method_25294(cfmX, cfmY, cfmX + cfmW, cfmY + btnH, cfmHov ? 0xFF1A3A1A : 0xFF0A1A0A);
            g.method_25294(cfmX, cfmY, cfmX + cfmW, cfmY+1, 0xFF2A5A2A);
            g.method_25300(this.field_22793, "\u2714 Confirm", cfmX+cfmW/2, cfmY+7, C_LIME);

            int canX = x+360+8, canY = y+228;
            boolean canHov = mx >= canX && mx < canX+cfmW && my >= canY && my < canY+btnH;
            g.method_25294(canX, canY, canX + cfmW, canY + btnH, canHov ? 0xFF3A1A1A : 0xFF1A0A0A);
            g.method_25294(canX, canY, canX + cfmW, canY+1, 0xFF5A2A2A);
            g.method_25300(this.field_22793, "\u2718 Nevermind", canX+cfmW/2, canY+7, C_RED);
        }

        sep(g, x, y+242);

        // Info
        float impact = buyMaxQty / 100.0f * Commodity.getSignalWeight(stockId);
        // Impact is the buy quantity per hundred shares times getSignalWeight: 10 shares with
        // weight 5 gives 0.50%. Anything above 1% is shown in red.
        g.method_51433(this.field_22793, "Impact: "+String.format("%.2f%%",impact), x+16, y+248, impact>1?C_RED:C_GRAY, false);
        g.method_51433(this.field_22793, "Cooldown: 30s", x+180, y+248, C_DIM, false);
        g.method_51433(this.field_22793, "Max: 1000 shares", x+330, y+248, C_DIM, false);

        sep(g, x, y+260);
        // Status text replaces the Ready line only while statusTicks is counting and the message
        // is not empty.
        if (statusTicks>0 && !statusMsg.isEmpty())
            g.method_25300(this.field_22793, statusMsg, x+360, y+266, C_WHITE);
        else
            g.method_25300(this.field_22793, "\u00a78Ready to trade", x+360, y+266, C_DIM);
    }


    // ==========================================
    // PAGE 3: ACCOUNTS (Savings) (panel space)
    // ==========================================
    private int savingsDepositQty = 100;

    /**
     * Pairs with method_25402 case 3, which sends SavingsPacket action 0 or 1 for the regular
     * account and 2 or 3 for the high-yield one.
     */
    private void renderAccounts(class_332 g, int x, int y, int mx, int my) {
        // Back button
        boolean bkH = mx >= x+8 && mx < x+65 && my >= y+4 && my < y+18;
        btn(g, x+8, y+4, x+65, y + 18, bkH ? C_BTN_H : C_BTN);
        g.method_25300(this.field_22793, "\u25C0 Back", x+36, y+7, bkH ? C_WHITE : C_GRAY);
        g.method_25300(this.field_22793, "\u00a76\u00A7l\u2605 Savings Accounts", x+W/2, y+7, C_TITLE);
        sep(g, x, y+22);

        int cash = this.field_2797.getPlayerEmeralds();
        g.method_51433(this.field_22793, "Available Cash: " + cash + " emeralds", x+16, y+28, C_LIME, false);
        sep(g, x, y+40);

        // ===== REGULAR SAVINGS =====
        g.method_51433(this.field_22793, "\u00a7f\u00A7lSavings Account", x+16, y+48, C_WHITE, false);
        int regBal = this.field_2797.getSavingsBalance();
        // Shows 3% of the balance, floored: 250 shows ~7e.
        int dailyInterest = (int)Math.floor(regBal * 0.03f);
        int regLock = this.field_2797.getRegularLockupDays();
        g.method_51433(this.field_22793, "Balance:", x+16, y+66, C_GRAY, false);
        g.method_51433(this.field_22793, regBal + "e", x+70, y+66, C_LIME, false);
        g.method_51433(this.field_22793, "Daily interest: ~" + dailyInterest + "e", x+160, y+66, C_DIM, false);
        if (regLock > 0) g.method_51433(this.field_22793, "\u00a7c\u2716 Locked: " + regLock + " days", x+340, y+66, C_RED, false);

        // Amount selector
        int[] amtOptions = {10, 50, 100, 250, 500, 1000};
        // Labels match amtOptions one to one. The same six amounts are listed again in
        // method_25402 case 3.
        String[] amtLabels = {"10", "50", "100", "250", "500", "1000"};
        g.method_51433(this.field_22793, "Amount:", x+16, y+86, C_GRAY, false);
        for (int i = 0; i < amtOptions.length; i++) {
            int bx = x+70+i*48, by = y+84, bw = 42, bh = 14;
            boolean sel = savingsDepositQty == amtOptions[i];
            boolean hov = mx >= bx && mx < bx+bw && my >= by && my < by+bh;
            btn(g, bx, by, bx+bw, by + bh, sel ? C_BORDER_L : (hov ? C_BTN_H : C_BTN));
            g.method_25294(bx, by, bx+bw, by+1, sel ? C_LIME : C_BTN_BRD);
            g.method_25300(this.field_22793, amtLabels[i], bx+bw/2, by+3, sel ? C_LIME : C_GRAY);
        }

        // Deposits are shown as possible only while the regular balance is under 1000, and
        // withdrawals only once the lockup days reach 0.
        boolean canDep = cash >= savingsDepositQty && regBal < 1000;
        boolean canWith = regBal > 0 && regLock <= 0;
        // Deposit button
        int dbx = x+16, dby = y+104, dbw = 120, dbh = 18;
        boolean depH = mx >= dbx && mx < dbx+dbw && my >= dby && my < dby+dbh;
        g.method_25294(dbx, dby, dbx + dbw, dby + dbh, depH && canDep ? 0xFF1A3A1A : 0xFF0A1A0A);
        g.method_25294(dbx, dby, dbx + dbw, dby+1, canDep ? 0xFF2A5A2A : C_BORDER);
        g.method_25300(this.field_22793, "Deposit " + savingsDepositQty + "e", dbx + dbw/2, dby + 5, canDep ? C_LIME : C_DIM);
        // Withdraw button (specific amount)
        int wbx = x+150, wby = y+104, wbw = 120;
        boolean withH = mx >= wbx && mx < wbx+wbw && my >= wby && my < wby+dbh;
        g.method_25294(wbx, wby, wbx + wbw, wby + dbh, withH && canWith ? 0xFF3A1A1A : 0xFF1A0A0A);
        g.method_25294(wbx, wby, wbx + wbw, wby+1, canWith ? 0xFF5A2A2A : C_BORDER);
        // The label never exceeds the balance: amount 500 with 120 saved reads Withdraw 120e.
        g.method_25300(this.field_22793, "Withdraw " + Math.min(savingsDepositQty, regBal) + "e", wbx + wbw/2, wby + 5, canWith ? C_RED : C_DIM);
        // Withdraw All button
        int wax = x+290, way = y+104, waw = 80;
        boolean waH = mx >= wax && mx < wax+waw && my >= way && my < way+dbh;
        g.method_25294(wax, way, wax + waw, way + dbh, waH && canWith ? 0xFF3A1A1A : 0xFF1A0A0A);
        g.method_25294(wax, way, wax + waw, way+1, canWith ? 0xFF5A2A2A : C_BORDER);
        g.method_25300(this.field_22793, "All " + regBal + "e", wax + waw/2, way + 5, canWith ? C_TITLE : C_DIM);

        sep(g, x, y+130);

        // ===== LIMITED TIME HIGH YIELD SAVINGS =====
        int limBal = this.field_2797.getLimitedBalance();
        int limDays = this.field_2797.getLimitedDaysRemaining();
        boolean limAvail = this.field_2797.isLimitedOfferAvail();
        boolean hasActiveLim = limBal > 0;
        // Expired means money is still held but the day count has reached 0. That state hides the
        // day bar and deposit-more, and enables withdrawal despite any lockup.
        boolean isExpired = hasActiveLim && limDays <= 0;
        int limLock = this.field_2797.getLimitedLockupDays();

        if (hasActiveLim) {
            // Already has High Yield account
            g.method_51433(this.field_22793, "\u00a76\u00A7l\u2605 High Yield Savings", x+16, y+140, C_TITLE, false);
            // Shows 6% of the balance, floored: 400 shows ~24e.
            int limInterest = (int)Math.floor(limBal * 0.06f);
            g.method_51433(this.field_22793, "Balance:", x+16, y+158, C_GRAY, false);
            g.method_51433(this.field_22793, limBal + "e", x+70, y+158, C_LIME, false);
            g.method_51433(this.field_22793, "Daily interest: ~" + limInterest + "e", x+160, y+158, C_DIM, false);

            if (isExpired) {
                g.method_51433(this.field_22793, "\u00a7c\u00A7lEXPIRED: Please withdraw your funds!", x+16, y+176, C_RED, false);
            } else {
                g.method_51433(this.field_22793, "Days remaining: " + limDays + "/30", x+16, y+176, C_GRAY, false);
                // Progress bar for days
                int barX = x+160, barY = y+176, barW = 200, barH = 10;
                g.method_25294(barX, barY, barX + barW, barY + barH, 0xFF08080F);
                // 15 of 30 days fills 100 of 200 px. The colour is lime above 10 days, gold above
                // 3, and red at 3 or fewer.
                int fillW = (int)(limDays / 30.0f * barW);
                int barColor = limDays > 10 ? C_LIME : (limDays > 3 ? C_TITLE : C_RED);
                g.method_25294(barX, barY, barX + fillW, barY + barH, barColor);
                g.method_25294(barX, barY, barX + barW, barY+1, 0xFF1A1A2A);
                g.method_25294(barX, barY+barH-1, barX + barW, barY + barH, 0xFF1A1A2A);
            }
            if (limLock > 0 && !isExpired) {
                g.method_51433(this.field_22793, "\u00a7c\u2716 Locked: " + limLock + " days", x+340, y+158, C_RED, false);
            }

            // Withdraw buttons for High Yield
            boolean canLimWith = limLock <= 0 || isExpired;
            // Both withdraw buttons share the canLimWith state for their colours. The
            // specific-amount label is capped at the balance in the same way as for the regular
            // account.
            int lwbx = x+16, lwby = y+194, lwbw = 150;
            boolean lwH = mx >= lwbx && mx < lwbx+lwbw && my >= lwby && my < lwby+18;
            g.method_25294(lwbx, lwby, lwbx + lwbw, lwby + 18, lwH && canLimWith ? 0xFF3A1A1A : 0xFF1A0A0A);
            g.method_25294(lwbx, lwby, lwbx + lwbw, lwby+1, canLimWith ? 0xFF5A2A2A : C_BORDER);
            g.method_25300(this.field_22793, "Withdraw " + Math.min(savingsDepositQty, limBal) + "e", lwbx + lwbw/2, lwby + 5, canLimWith ? C_RED : C_DIM);

            int lwax = x+180, lway = y+194, lwaw = 120;
            boolean lwaH = mx >= lwax && mx < lwax+lwaw && my >= lway && my < lway+18;
            g.method_25294(lwax, lway, lwax + lwaw, lway + 18, lwaH && canLimWith ? 0xFF3A1A1A : 0xFF1A0A0A);
            g.method_25294(lwax, lway, lwax + lwaw, lway+1, canLimWith ? 0xFF5A2A2A : C_BORDER);
            g.method_25300(this.field_22793, "Withdraw All " + limBal + "e", lwax + lwaw/2, lway + 5, canLimWith ? C_TITLE : C_DIM);

            // Deposit more (if not expired)
            if (!isExpired && limBal < 1000) {
                // Deposit-more checks only cash; the under-1000 condition is already part of the
                // enclosing test.
                boolean canLDep = cash >= savingsDepositQty;
                int ldbx = x+320, ldby = y+194, ldbw = 130;
                boolean ldH = mx >= ldbx && mx < ldbx+ldbw && my >= ldby && my < ldby+18;
                g.method_25294(ldbx, ldby, ldbx + ldbw, ldby + 18, ldH && canLDep ? 0xFF1A3A1A : 0xFF0A1A0A);
                g.method_25294(ldbx, ldby, ldbx + ldbw, ldby+1, canLDep ? 0xFF2A5A2A : C_BORDER);
                g.method_25300(this.field_22793, "Deposit " + savingsDepositQty + "e", ldbx + ldbw/2, ldby + 5, canLDep ? C_LIME : C_DIM);
            }
        } else if (limAvail) {
            // Offer is available, no active account
            g.method_51433(this.field_22793, "\u00a76\u00A7l\u2605 Limited Time High Yield Savings Account!", x+16, y+140, C_TITLE, false);
            g.method_51433(this.field_22793, "\u00a7cOffer expires at end of day!", x+16, y+158, C_RED, false);

            // An offer with no active account gets a single, larger deposit button at y+192, 22 px
            // high. Its hit box in case 3 matches these bounds.
            boolean canLDep = cash >= savingsDepositQty;
            int ldbx = x+16, ldby = y+192, ldbw = 200, ldbh = 22;
            boolean ldH = mx >= ldbx && mx < ldbx+ldbw && my >= ldby && my < ldby+ldbh;
            g.method_25294(ldbx, ldby, ldbx + ldbw, ldby + ldbh, ldH && canLDep ? 0xFF2A3A1A : 0xFF1A2A0A);
            g.method_25294(ldbx, ldby, ldbx + ldbw, ldby+1, canLDep ? C_TITLE : C_BORDER);
            g.method_25294(ldbx, ldby+ldbh-1, ldbx + ldbw, ldby + ldbh, canLDep ? 0xFF554400 : C_BORDER);
            g.method_25300(this.field_22793, "\u2605 Deposit " + savingsDepositQty + "e into High Yield", ldbx + ldbw/2, ldby + 7, canLDep ? C_TITLE : C_DIM);
        } else {
            // Offer not available
            g.method_51433(this.field_22793, "\u00a78High Yield Savings Account", x+16, y+140, C_DIM, false);
            g.method_51433(this.field_22793, "\u00a78No limited offer available today. Check back tomorrow!", x+16, y+158, C_DIM, false);
        }

        sep(g, x, y+222);
        g.method_51433(this.field_22793, "\u00a7820-day lockup after each deposit.", x+16, y+230, C_DIM, false);

        if (statusTicks > 0 && !statusMsg.isEmpty())
            g.method_25300(this.field_22793, statusMsg, x+360, y+264, C_WHITE);
    }

    // ==========================================
    // PAGE 4: MARKET ANALYTICS (panel space)
    // ==========================================
    private void renderAnalytics(class_332 g, int x, int y, int mx, int my) {
        // Back button
        boolean bkH = mx >= x+8 && mx < x+65 && my >= y+4 && my < y+18;
        btn(g, x+8, y+4, x+65, y + 18, bkH ? C_BTN_H : C_BTN);
        g.method_25300(this.field_22793, "\u25C0 Back", x+36, y+7, bkH ? C_WHITE : C_GRAY);
        g.method_25300(this.field_22793, "\u00a7f\u00A7l\u25CF Market Analytics", x+W/2, y+7, C_WHITE);
        sep(g, x, y+22);

        // ===== MARKET PULSE =====
        int totalStocks = MarketMenu.TOTAL_STOCKS;
        int upCount = 0, downCount = 0, flatCount = 0;
        float totalChange = 0;
        int[] stockIndices = new int[totalStocks];
        float[] changes = new float[totalStocks];

        // Changes within ±0.05% count as flat. avgChange divides the total by TOTAL_STOCKS, or is
        // 0 when there are none.
        for (int i = 0; i < totalStocks; i++) {
            stockIndices[i] = i;
            changes[i] = this.field_2797.getStockChange(i) / 10.0f;
            totalChange += changes[i];
            if (changes[i] > 0.05f) upCount++;
            else if (changes[i] < -0.05f) downCount++;
            else flatCount++;
        }

        // Sort indices by change, descending
        Integer[] sorted = new Integer[totalStocks];
        for (int i = 0; i < totalStocks; i++) sorted[i] = i;
        // Boxed indexes let Arrays.sort take a comparator. Comparing b before a sorts by change in
        // descending order, so gainers are read from the front and losers from the back.
        Arrays.sort(sorted, (a, b) -> Float.compare(changes[b], changes[a]));

        float avgChange = totalStocks > 0 ? totalChange / totalStocks : 0;

        // Pulse row
        g.method_51433(this.field_22793, "\u00a7a\u25B2 " + upCount + " up", x+16, y+30, C_LIME, false);
        g.method_51433(this.field_22793, "\u00a7c\u25BC " + downCount + " down", x+80, y+30, C_RED, false);
        g.method_51433(this.field_22793, "\u00a78\u2500 " + flatCount + " flat", x+160, y+30, C_DIM, false);
        String avgStr = (avgChange >= 0 ? "+" : "") + String.format("%.2f%%", avgChange);
        g.method_51433(this.field_22793, "Avg change: " + avgStr, x+280, y+30, avgChange >= 0 ? C_LIME : C_RED, false);
        int evCount = this.field_2797.getEventsCount();
        g.method_51433(this.field_22793, evCount > 0 ? "\u00a76\u26A1 " + evCount + " event(s) active" : "\u00a78No events", x+430, y+30, evCount > 0 ? C_TITLE : C_DIM, false);

        sep(g, x, y+44);

        // ===== TOP GAINERS & LOSERS =====

        // Gainers
        g.method_51433(this.field_22793, "\u00a7a\u00A7lTop Gainers", x+16, y+52, C_LIME, false);
        // Loser header
        g.method_51433(this.field_22793, "\u00a7c\u00A7lTop Losers", x+W/2+8, y+52, C_RED, false);
        sep(g, x, y+64);

        // Top 5 gainers
        for (int r = 0; r < Math.min(5, totalStocks); r++) {
            int idx = sorted[r];
            // Gainers stop at the first change that is not positive, so fewer than five rows
            // appear when few stocks rose.
            if (changes[idx] <= 0) break;
            int ry = y+68 + r*20;
            Commodity.StockDef def = Commodity.getStock(this.field_2797.getStockId(idx));
            String name = def != null ? def.displayName : "?";
            int price = this.field_2797.getStockPrice(idx);
            String chStr = "+" + String.format("%.1f%%", changes[idx]);
            g.method_25294(x+6, ry, x+W/2-4, ry + 19, r%2==0 ? C_BG : C_BG_ALT);
            g.method_51433(this.field_22793, (r+1) + ".", x+12, ry+5, C_DIM, false);
            g.method_51433(this.field_22793, name, x+26, ry+5, C_WHITE, false);
            // Mini sparkline
            int[] spark = getStockSparkline(idx, 7);
            drawSparkline(g, x+110, ry+3, 60, 13, spark, C_LIME, 0xFF0A1A0A);
            g.method_51433(this.field_22793, price + "e", x+178, ry+5, C_LIME, false);
            g.method_51433(this.field_22793, "\u25B2 " + chStr, x+215, ry+5, C_LIME, false);
        }

        // Top 5 losers
        for (int r = 0; r < Math.min(5, totalStocks); r++) {
            int idx = sorted[totalStocks - 1 - r];
            // Losers walk in from the end and stop at the first change that is not negative.
            if (changes[idx] >= 0) break;
            int ry = y+68 + r*20;
            Commodity.StockDef def = Commodity.getStock(this.field_2797.getStockId(idx));
            String name = def != null ? def.displayName : "?";
            int price = this.field_2797.getStockPrice(idx);
            String chStr = String.format("%.1f%%", changes[idx]);
            g.method_25294(x+W/2+2, ry, x+W-6, ry + 19, r%2==0 ? C_BG : C_BG_ALT);
            g.method_51433(this.field_22793, (r+1) + ".", x+W/2+8, ry+5, C_DIM, false);
            g.method_51433(this.field_22793, name, x+W/2+22, ry+5, C_WHITE, false);
            int[] spark = getStockSparkline(idx, 7);
            drawSparkline(g, x+W/2+110, ry+3, 60, 13, spark, C_RED, 0xFF1A0A0A);
            g.method_51433(this.field_22793, price + "e", x+W/2+178, ry+5, C_RED, false);
            g.method_51433(this.field_22793, "\u25BC " + chStr, x+W/2+215, ry+5, C_RED, false);
        }

        sep(g, x, y+174);

        // ===== SECTOR HEATMAP =====
        g.method_51433(this.field_22793, "\u00a7f\u00A7lSector Performance", x+16, y+182, C_WHITE, false);
        // (720-40)/5 = 136 px per cell, five cells per row, with rows 27 px apart.
        int cols = 5, cellW = (W - 40) / cols, cellH = 24;
        for (int i = 0; i < Commodity.getSectorCount(); i++) {
            int col = i % cols, row = i / cols;
            int cx = x + 16 + col * cellW, cy = y + 198 + row * (cellH + 3);
            float sch = this.field_2797.getSectorChange(i) / 10.0f;
            // Colour intensity grows with the size of the move. +10% gives intensity 80, which
            // becomes green 20 and blue 10 (red for a fall). The 255 cap is reached at about 32%.
            int intensity = (int)(Math.min(255, Math.abs(sch) * 8));
            int cellColor;
            if (sch > 0.05f) cellColor = 0xFF000000 | (intensity / 4 << 8) | (intensity / 8);
            else if (sch < -0.05f) cellColor = 0xFF000000 | (intensity / 4 << 16) | (intensity / 8);
            else cellColor = C_BG_ALT;
            g.method_25294(cx, cy, cx + cellW - 2, cy + cellH, cellColor);
            g.method_25294(cx, cy, cx + cellW - 2, cy + 1, 0xFF1A1A2A);
            String label = Commodity.SECTOR_IDS[i];
            String chLabel = (sch >= 0 ? "+" : "") + String.format("%.1f%%", sch);
            g.method_25300(this.field_22793, label, cx + (cellW-2)/2, cy + 3, C_WHITE);
            g.method_25300(this.field_22793, chLabel, cx + (cellW-2)/2, cy + 14, sch >= 0 ? C_LIME : C_RED);
        }

        sep(g, x, y+258);

        // ===== PORTFOLIO OVERVIEW =====
        int cash = this.field_2797.getPlayerEmeralds();
        int portfolio = this.field_2797.getPortfolioValue();
        // Net worth here is cash plus portfolio. Savings from both accounts are shown on their own
        // line and not added in.
        int netWorth = cash + portfolio;
        int savings = this.field_2797.getSavingsBalance() + this.field_2797.getLimitedBalance();

        g.method_51433(this.field_22793, "\u00a7f\u00A7lYour Portfolio", x+16, y+266, C_WHITE, false);
        g.method_51433(this.field_22793, "Cash: " + cash + "e", x+16, y+282, C_LIME, false);
        g.method_51433(this.field_22793, "Stocks: " + portfolio + "e", x+130, y+282, C_LIME, false);
        g.method_51433(this.field_22793, "Savings: " + savings + "e", x+260, y+282, C_LIME, false);
        g.method_51433(this.field_22793, "Net Worth: " + netWorth + "e", x+400, y+282, C_TITLE, false);

        // Market tick info
        g.method_51433(this.field_22793, "Market Tick: #" + this.field_2797.getMarketTick(), x+16, y+300, C_DIM, false);
        g.method_51433(this.field_22793, "Next tick: " + Math.max(0, this.field_2797.getTicksUntilNext()/20) + "s", x+170, y+300, C_DIM, false);
    }

    // ==========================================
    // PAGE 5: MONEYMAN -- Market Advisor (panel space)
    // ==========================================
    private void renderMoneyMan(class_332 g, int x, int y, int mx, int my) {
        boolean bkH = mx >= x+8 && mx < x+65 && my >= y+4 && my < y+18;
        btn(g, x+8, y+4, x+65, y+18, bkH ? C_BTN_H : C_BTN);
        g.method_25300(this.field_22793, "\u25C0 Back", x+36, y+7, bkH ? C_WHITE : C_GRAY);
        g.method_25300(this.field_22793, "\u00a76\u00A7lMoney Man", x+W/2, y+7, C_TITLE);
        sep(g, x, y+22);
        g.method_25300(this.field_22793, "\u00a78Market Advisor: Ask me anything about MONEY", x+W/2, y+28, C_DIM);
        sep(g, x, y+40);

        // Chat area
        int chatY = y+44, chatH = H - 90;
        // The chat box is H-90 = 290 px tall, starting just below the subtitle divider.
        g.method_25294(x+6, chatY, x+W-6, chatY+chatH, 0xFF08080F);

        if (moneyManChat.isEmpty()) {
            g.method_25300(this.field_22793, "\u00a76Hey there, " + greetingPet + "!", x+W/2, chatY+chatH/2-20, C_TITLE);
            g.method_25300(this.field_22793, "\u00a77Type a question below. Try:", x+W/2, chatY+chatH/2-5, C_GRAY);
            g.method_25300(this.field_22793, "\u00a78\"what's hot\" \u2022 \"iron\" \u2022 \"should I sell diamond\"", x+W/2, chatY+chatH/2+10, C_DIM);
            g.method_25300(this.field_22793, "\u00a78\"best sector\" \u2022 \"how am I doing\"", x+W/2, chatY+chatH/2+25, C_DIM);
        } else {
            // -- Word-wrapped chat rendering --
            int lineHeight = 14;
            int maxWidth = W - 30; // text area width (with margins)
            // 290/14 gives 20 lines, the same 20 that method_25401 uses for clamping, so changing
            // H or lineHeight needs both places updated.
            int maxVisibleLines = chatH / lineHeight;
            String mmPrefix = "\u00a76Money Man: \u00a7e";
            String contPrefix = "\u00a7e  ";
            // Falls back to "You" when field_1724 is null.
            String playerName = class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_5477().getString() : "You";

            // Build wrapped lines
            List<String> allLines = new ArrayList<>();
            for (int i = 0; i < moneyManChat.size(); i++) {
                // Even entries are the player's questions, drawn on a single line with no
                // wrapping; odd entries are replies, which are wrapped.
                boolean isQ = (i % 2 == 0);
                String msg = moneyManChat.get(i);
                if (isQ) {
                    // Player question - single line
                    allLines.add("\u00a7a" + playerName + ": \u00a7f" + msg);
                    allLines.add(""); // spacing
                } else {
                    // Money Man reply - word wrap
                    String fullMsg = mmPrefix + msg;
                    // A reply that fits with its prefix is added whole; otherwise it is split
                    // across lines below.
                    if (this.field_22793.method_1727(fullMsg) <= maxWidth) allLines.add(fullMsg);
                    else {
                        String remaining = msg; boolean first = true;
                        while (!remaining.isEmpty()) {
                            String lp = first ? mmPrefix : contPrefix;
                            // The cut shrinks one character at a time until prefix plus text fits,
                            // but never below one character, so each pass makes progress. A
                            // mid-text cut moves back to the last space when that space lies past
                            // half the cut. With fit 60 and a space at 52 the line ends after the
                            // space; with the space at 20 the hard cut at 60 stays.
                            int fit = remaining.length();
                            while (fit > 1 && this.field_22793.method_1727(lp + remaining.substring(0, fit)) > maxWidth) fit--;
                            if (fit < remaining.length()) { int sp = remaining.lastIndexOf(' ', fit); if (sp > fit/2) fit = sp+1; }
                            allLines.add(lp + remaining.substring(0, fit).trim());
                            remaining = remaining.substring(fit).trim(); first = false;
                        }
                    }
                    allLines.add(""); // blank line after Money Man's reply for spacing
                }
            }

            // Recorded here because the scroll handler runs between renders and has no other
            // source for the line count.
            mmTotalLines = allLines.size();
            int maxScroll = Math.max(0, mmTotalLines - maxVisibleLines);
            mmScrollOffset = Math.max(0, Math.min(mmScrollOffset, maxScroll));

            // Anchored to the bottom, shifted up by the scroll offset
            int startLine = Math.max(0, mmTotalLines - maxVisibleLines - mmScrollOffset);
            int currentY = chatY + 4;
            for (int line = startLine; line < allLines.size() && currentY + lineHeight <= chatY + chatH; line++) {
                String text = allLines.get(line);
                if (text.isEmpty()) { currentY += 4; continue; }
                g.method_51433(this.field_22793, text, x+12, currentY, C_WHITE, false);
                currentY += lineHeight;
            }

            // Visual scroll indicator
            if (mmScrollOffset > 0) {
                g.method_25300(this.field_22793, "\u00a78\u25B2 Scroll up for more \u25B2", x+W/2, chatY+2, C_DIM);
            }
            // The small arrow in the corner marks that older lines exist above the window.
            if (startLine > 0) {
                g.method_25300(this.field_22793, "\u00a78\u25B2", x+W-16, chatY+chatH-10, C_DIM);
            }
        }

        // Input area -- free questions, rate limited
        int inputY = y + H - 38;
        sep(g, x, inputY);

        // Input hint
        g.method_51433(this.field_22793, "\u00a7e15 free questions per day", x+16, inputY+5, C_TITLE, false);

        // Send button
        int sendX = x + W - 60, sendY = inputY + 14;
        boolean sendH = mx >= sendX && mx < sendX+48 && my >= sendY && my < sendY+16;
        // These are the same three checks that submitMoneyManQuery makes, so a lime Ask button
        // means a click will be sent.
        boolean canSend = moneyManInput != null && !moneyManInput.method_1882().trim().isEmpty() && System.currentTimeMillis() >= moneyManCooldownUntil;
        g.method_25294(sendX, sendY, sendX + 48, sendY + 16, canSend && sendH ? 0xFF2A3A1A : 0xFF1A1A10);
        g.method_25294(sendX, sendY, sendX + 48, sendY+1, canSend ? 0xFF4A5A2A : C_BORDER);
        g.method_25300(this.field_22793, "Ask", sendX+24, sendY+4, canSend ? C_LIME : C_DIM);

        long waitMs = moneyManCooldownUntil - System.currentTimeMillis();
        if (waitMs > 0) {
            // Rounds the wait up: 300 ms left shows Wait 1s.
            g.method_51433(this.field_22793, "\u00a78Wait " + ((waitMs + 999) / 1000) + "s", sendX-55, sendY+4, C_DIM, false);
        }
    }

    /** Random pet name for the Money Man greeting. */
    private static String pet() {
        // Called once per screen instance, when greetingPet is initialised.
        String[] pets = {"pal", "bud", "guy", "kid", "bozo", "buster"};
        // A new random pick each call; the greeting keeps the one picked when the screen is made.
        return pets[new Random().nextInt(pets.length)];
    }

    // ==========================================
    // PAGE 6: SHOP (panel space)
    // ==========================================
    private void renderShop(class_332 g, int x, int y, int mx, int my) {
        boolean bkH = mx >= x+8 && mx < x+65 && my >= y+4 && my < y+18;
        btn(g, x+8, y+4, x+65, y+18, bkH ? C_BTN_H : C_BTN);
        g.method_25300(this.field_22793, "\u25C0 Back", x+36, y+7, bkH ? C_WHITE : C_GRAY);
        g.method_25300(this.field_22793, "\u00a7f\u00A7l\u2B50 Market Shop", x+W/2, y+7, C_TITLE);
        int cash = this.field_2797.getPlayerEmeralds();
        g.method_51433(this.field_22793, "\u00a7aBalance: " + cash + "e", x+W-120, y+7, C_LIME, false);
        sep(g, x, y+22);

        // Tabs are 100 px wide, 110 px apart; case 6 in method_25402 keeps its own copy of this
        // list.
        String[] categories = {"Chat Tags"};
        for (int i = 0; i < categories.length; i++) {
            int tabX = x+16+i*110;
            boolean sel = shopCategory == i;
            boolean tabH = mx >= tabX && mx < tabX+100 && my >= y+26 && my < y+40;
            btn(g, tabX, y+26, tabX+100, y + 40, sel ? C_BORDER_L : (tabH ? C_BTN_H : C_BTN));
            g.method_25294(tabX, y+26, tabX+100, y+27, sel ? C_LIME : C_BTN_BRD);
            g.method_25300(this.field_22793, categories[i], tabX+50, y+30, sel ? C_LIME : C_GRAY);
        }
        sep(g, x, y+44);

        if (shopCategory == 0) renderChatTagShop(g, x, y, mx, my, cash);
    }

    private void renderChatTagShop(class_332 g, int x, int y, int mx, int my, int cash) {
        g.method_51433(this.field_22793, "\u00a7f\u00A7lChat Tags", x+16, y+50, C_WHITE, false);
        g.method_51433(this.field_22793, "\u00a78Purchase a tag to display before your name in chat", x+100, y+50, C_DIM, false);
        sep(g, x, y+62);

        class_310 mc = class_310.method_1551();
        String playerName = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "Player";

        // Rows follow TAGS iteration order. The click handler walks the same map in the same
        // order, so row n on screen and row n in the hit test are the same tag. Drawing stops when
        // a row would pass y+H-10, which allows rows 0 through 8.
        int row = 0;
        for (Map.Entry<String, ChatTagManager.TagDef> entry : ChatTagManager.TAGS.entrySet()) {
            String tagId = entry.getKey(); ChatTagManager.TagDef tag = entry.getValue();
            int ry = y+68+row*32;
            if (ry+32 > y+H-10) break;
            boolean owned = ownedTags.contains(tagId), equipped = tagId.equals(activeTag);
            boolean rowHover = mx >= x+6 && mx < x+W-6 && my >= ry && my < ry + 30;
            btn(g, x+6, ry, x+W-6, ry + 30, rowHover ? C_BTN_H : (row%2==0 ? C_BG : C_BG_ALT));
            g.method_25294(x+6, ry+30, x+W-6, ry+31, 0xFF08080F);
            g.method_51433(this.field_22793, tag.colorCode()+"["+tag.displayName()+"] \u00a7f"+playerName+": Hello!", x+16, ry+4, C_WHITE, false);

            int btnX = x+W-90, btnBY = ry+16, btnBW = 76;
            boolean btnHov = mx >= btnX && mx < btnX+btnBW && my >= btnBY && my < btnBY + 12;
            // Owned and equipped shows Unequip; owned only shows Equip; otherwise the price, a
            // Purchase button and a progress bar are shown.
            if (owned && equipped) {
                g.method_25294(btnX, btnBY, btnX+btnBW, btnBY + 12, btnHov ? 0xFF3A2A2A : 0xFF2A1A1A);
                g.method_25294(btnX, btnBY, btnX+btnBW, btnBY+1, 0xFF5A2A2A);
                g.method_25300(this.field_22793, "Unequip", btnX+btnBW/2, btnBY+2, C_RED);
                g.method_51433(this.field_22793, "\u00a7a\u2714 EQUIPPED", x+W-178, ry+4, C_LIME, false);
            } else if (owned) {
                g.method_25294(btnX, btnBY, btnX+btnBW, btnBY + 12, btnHov ? 0xFF2A3A2A : 0xFF1A2A1A);
                g.method_25294(btnX, btnBY, btnX+btnBW, btnBY+1, 0xFF2A5A2A);
                g.method_25300(this.field_22793, "Equip", btnX+btnBW/2, btnBY+2, C_LIME);
                g.method_51433(this.field_22793, "\u00a77Owned", x+W-160, ry+4, C_GRAY, false);
            } else {
                boolean canAfford = cash >= tag.cost();
                g.method_51433(this.field_22793, tag.cost()+"e", x+W-80, ry+4, canAfford ? C_LIME : C_RED, false);
                g.method_25294(btnX, btnBY, btnX+btnBW, btnBY + 12, canAfford && btnHov ? 0xFF2A4A2A : 0xFF1A2A1A);
                g.method_25294(btnX, btnBY, btnX+btnBW, btnBY+1, canAfford ? 0xFF2A5A2A : C_BORDER);
                g.method_25300(this.field_22793, canAfford ? "Purchase" : "Can't Afford", btnX+btnBW/2, btnBY + 2, canAfford ? C_LIME : C_DIM);
                int barW = W-120, barX = x+16, barY = ry+18;
                // The bar shows cash as a share of the cost, capped at full: 30 against a cost of
                // 120 fills a quarter.
                float fillPct = Math.min(1.0f, cash/(float)tag.cost());
                g.method_25294(barX, barY, barX + barW, barY + 6, 0xFF0A0A15);
                g.method_25294(barX, barY, barX + (int)(barW*fillPct), barY + 6, canAfford ? 0xFF2A5A2A : 0xFF5A2A2A);
            }
            row++;
        }
    }

    // ==========================================
    // PAGES 7-9: DIGITAL SPECS -- crypto
    // ==========================================
    private void renderCryptoList(class_332 g, int x, int y, int mx, int my) {
        // Fills the background again over renderPanel's frame, so the list pages have no bevelled
        // border.
        g.method_25294(x, y, x+W, y+H, C_BG);
        drawBackButton(g, x, y, mx, my);
        g.method_25300(this.field_22793, "DIGITAL SPECS", x + W/2, y+8, 0xFFFFD700);
        g.method_25300(this.field_22793, "Digital Assets. Warning: Extremely volatile", x + W/2, y+24, C_GRAY);
        g.method_25294(x+6, y+40, x+W-6, y + 41, C_BORDER_L);
        g.method_51433(this.field_22793, "TICKER", x+16, y+44, C_DIM, false);
        g.method_51433(this.field_22793, "ASSET", x+110, y+44, C_DIM, false);
        g.method_51433(this.field_22793, "PRICE (DEM)", x+W-220, y+44, C_DIM, false);
        g.method_51433(this.field_22793, "24H", x+W-90, y+44, C_DIM, false);

        // Pinned DEM row (click to open the converter page)
        int demY = y+56;
        // The DEM row is pinned above the coin list and opens page 9 when clicked. Case 7 tests
        // the same y+56..y+79 band.
        boolean demHov = mx >= x+6 && mx < x+W-6 && my >= demY && my < demY+23;
        btn(g, x+6, demY, x+W-6, demY + 23, demHov ? C_BTN_H : 0xFF14202A);
        g.method_25294(x+6, demY, x+W-6, demY+1, 0xFF55FFFF);
        g.method_51433(this.field_22793, "DEM", x+16, demY+8, 0xFF55FFFF, false);
        g.method_51433(this.field_22793, "Digital Emerald | Wallet: " + String.format("%.2f", this.field_2797.getDemBalance()) + " DEM", x+110, demY+8, C_WHITE, false);
        g.method_51433(this.field_22793, "1.00", x+W-220, demY+8, 0xFF55FFFF, false);
        g.method_51433(this.field_22793, "PEG", x+W-90, demY+8, C_GRAY, false);

        // Coin row i sits at y+80+i*24, the same formula used in method_25402 case 7.
        int n = DigitalSpec.getCoinCount();
        for (int i = 0; i < n; i++) {
            DigitalSpec.CoinDef def = DigitalSpec.byIndex(i);
            int ry = y+80+i*24;
            boolean hov = mx >= x+6 && mx < x+W-6 && my >= ry && my < ry + 23;
            btn(g, x+6, ry, x + W-6, ry + 23, hov ? C_BTN_H : (i%2==0 ? C_BG_ALT : C_BG));
            g.method_51433(this.field_22793, def.ticker(), x+16, ry+8, 0xFFFFD700, false);
            g.method_51433(this.field_22793, def.name(), x+110, ry+8, C_WHITE, false);
            g.method_51433(this.field_22793, fmtDem(this.field_2797.getCoinPrice(i)), x+W-220, ry+8, C_WHITE, false);
            float ch = this.field_2797.getCoinChange(i) / 10.0f;
            String chs = (ch >= 0 ? "\u25B2 +" : "\u25BC ") + String.format("%.1f", ch) + "%";
            g.method_51433(this.field_22793, chs, x+W-90, ry+8, ch >= 0 ? C_LIME : C_RED, false);
        }
        // Placeholder rows for the remaining listings
        for (int i = n; i < 11; i++) {
            // Empty rows fill the list up to 11 rows in total, and none of them respond to clicks.
            int ry = y+80+i*24;
            g.method_25294(x+6, ry, x+W-6, ry+23, i%2==0 ? C_BG_ALT : C_BG);
            g.method_51433(this.field_22793, "listing soon...", x+16, ry+8, C_DIM, false);
        }
    }

    // -- DEM conversion page state --
    private int demConvertQty = 100; // amount chosen on the DEM page

    // -- DEM conversion page: move value between emeralds and DEM (pegged 1:1).
    private void renderDemPage(class_332 g, int x, int y, int mx, int my) {
        g.method_25294(x, y, x+W, y+H, C_BG);
        drawBackButton(g, x, y, mx, my);
        g.method_25300(this.field_22793, "DEM : Digital Emerald", x + W/2, y+8, 0xFF55FFFF);
        g.method_25300(this.field_22793, "1 emerald = 1.00 DEM. Hard peg, divisible to 0.01", x + W/2, y+24, C_GRAY);

        g.method_25300(this.field_22793, "Wallet: " + String.format("%.2f", this.field_2797.getDemBalance()) + " DEM", x + W/2, y+46, 0xFF55FFFF);
        g.method_25300(this.field_22793, "Emeralds on hand: " + this.field_2797.getPlayerEmeralds() + "e", x + W/2, y+60, C_GRAY);
        // %,d adds locale grouping separators to the reserve figure.
        g.method_25300(this.field_22793, "Board reserve: ~" + String.format("%,d", this.field_2797.getDemReserveApprox()) + "e. Withdrawals draw from player deposits", x + W/2, y+72, C_DIM);

        // Lore note
        int ty = y+84;
        // The description is wrapped to W-80 and drawn 10 px per line from y+84. It has no clip,
        // so a long text runs into the amount row.
        for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(DigitalSpec.DEM_DESC), W - 80)) {
            g.method_51430(this.field_22793, line, x+40, ty, C_GRAY, false);
            ty += 10;
        }

        g.method_51433(this.field_22793, "Amount:", x+60, y+176, C_GRAY, false);
        // The same six amounts are listed in case 9; the chips are drawn flat, without btn.
        int[] amts = {1, 10, 100, 500, 1000, 5000};
        for (int i = 0; i < amts.length; i++) {
            int bx = x+108+i*58;
            boolean sel = demConvertQty == amts[i];
            g.method_25294(bx, y+172, bx + 52, y+188, sel ? C_BORDER_L : C_BTN);
            g.method_25300(this.field_22793, String.valueOf(amts[i]), bx+26, y+176, sel ? 0xFF55FFFF : C_GRAY);
        }

        int btnW = 338;
        int depX = x + 16, wdX = depX + btnW + 12;
        boolean dh = mx >= depX && mx < depX+btnW && my >= y+204 && my < y+226;
        boolean wh = mx >= wdX && mx < wdX+btnW && my >= y+204 && my < y+226;
        g.method_25294(depX, y+204, depX + btnW, y+226, dh ? 0xFF1E4A4A : 0xFF163232);
        g.method_25294(wdX, y+204, wdX + btnW, y+226, wh ? 0xFF4A3A1E : 0xFF322816);
        g.method_25300(this.field_22793, "DEPOSIT " + demConvertQty + "e \u2192 DEM", depX + btnW/2, y+211, 0xFF55FFFF);
        g.method_25300(this.field_22793, "WITHDRAW " + demConvertQty + " DEM \u2192 e", wdX + btnW/2, y+211, 0xFFFFD700);

        if (statusTicks > 0) g.method_25300(this.field_22793, statusMsg, x + W/2, y+240, C_WHITE);
    }

    private void sendDemConvertPacket(boolean deposit) {
        class_310 mc = class_310.method_1551();
        // With no connection, nothing is sent and no status is shown.
        if (mc.method_1562() == null) return;
        // The quantity goes to the server scaled by 10.
        mc.method_1562().method_52787(new class_2817(
            new TelraRiaHandler.MarketTradePacket("dem_convert", demConvertQty * 10, deposit)));
        statusMsg = deposit ? "\u00A7b\u2714 Converting emeralds \u2192 DEM..." : "\u00A76\u2714 Converting DEM \u2192 emeralds...";
        statusTicks = 60;
    }

    private void renderCoinDetail(class_332 g, int x, int y, int mx, int my) {
        g.method_25294(x, y, x+W, y+H, C_BG);
        drawBackButton(g, x, y, mx, my);
        // The back button is drawn before this check, so page 8 with no coin selected still offers
        // a way back.
        if (selectedCoinIdx < 0) return;
        DigitalSpec.CoinDef def = DigitalSpec.byIndex(selectedCoinIdx);
        if (def == null) return;

        g.method_51433(this.field_22793, def.ticker(), x+80, y+6, 0xFFFFD700, false);
        g.method_51433(this.field_22793, def.name(), x+80+this.field_22793.method_1727(def.ticker())+8, y+6, C_WHITE, false);
        float price = this.field_2797.getCoinPrice(selectedCoinIdx);
        float ch = this.field_2797.getCoinChange(selectedCoinIdx) / 10.0f;
        g.method_51433(this.field_22793, fmtDem(price) + " DEM", x+16, y+26, C_WHITE, false);
        String chs = (ch >= 0 ? "\u25B2 +" : "\u25BC ") + String.format("%.1f", ch) + "% (24h)";
        g.method_51433(this.field_22793, chs, x+110, y+26, ch >= 0 ? C_LIME : C_RED, false);
        g.method_51433(this.field_22793, "Wallet: " + String.format("%.2f", this.field_2797.getDemBalance()) + " DEM", x+W-170, y+26, 0xFF55FFFF, false);

        // History range chips
        boolean is7 = historyView == 7, is14 = historyView == 14, is30 = historyView == 30;
        int vbY = y+48;
        int vb7x = x+105;  boolean vb7h  = mx >= vb7x  && mx < vb7x+28  && my >= vbY && my < vbY+12;
        btn(g, vb7x,  vbY, vb7x+28,  vbY+12, is7  ? C_BORDER_L : (vb7h  ? C_BTN_H : C_BTN));
        g.method_25294(vb7x,  vbY, vb7x+28,  vbY+1, is7  ? C_LIME : C_BTN_BRD);
        g.method_25300(this.field_22793, "7D",  vb7x+14,  vbY+2, is7  ? C_LIME : C_GRAY);
        int vb14x = x+137; boolean vb14h = mx >= vb14x && mx < vb14x+28 && my >= vbY && my < vbY+12;
        btn(g, vb14x, vbY, vb14x+28, vbY+12, is14 ? C_BORDER_L : (vb14h ? C_BTN_H : C_BTN));
        g.method_25294(vb14x, vbY, vb14x+28, vbY+1, is14 ? C_LIME : C_BTN_BRD);
        g.method_25300(this.field_22793, "14D", vb14x+14, vbY+2, is14 ? C_LIME : C_GRAY);
        int vb30x = x+169; boolean vb30h = mx >= vb30x && mx < vb30x+28 && my >= vbY && my < vbY+12;
        btn(g, vb30x, vbY, vb30x+28, vbY+12, is30 ? C_BORDER_L : (vb30h ? C_BTN_H : C_BTN));
        g.method_25294(vb30x, vbY, vb30x+28, vbY+1, is30 ? C_LIME : C_BTN_BRD);
        g.method_25300(this.field_22793, "30D", vb30x+14, vbY+2, is30 ? C_LIME : C_GRAY);
        g.method_51433(this.field_22793, "History", x+16, vbY+2, C_DIM, false);

        // Price graph with high/low labels
        int[] hist = getCoinSparkline(selectedCoinIdx, historyView);
        // Colour follows the 24h change, just as the stock graph follows its change.
        int graphColor = ch >= 0 ? C_LIME : C_RED, graphFill = ch >= 0 ? 0x200A3A0A : 0x203A0A0A;
        int graphX = x+16, graphY = y+62, graphW = W-80, graphH = 50;
        drawSparkline(g, graphX, graphY, graphW, graphH, hist, graphColor, graphFill);
        int gMin = Integer.MAX_VALUE, gMax = Integer.MIN_VALUE;
        for (int v : hist) { gMin = Math.min(gMin, v); gMax = Math.max(gMax, v); }
        // The labels use fmtDem on the history extremes divided by 10000. They are placed to the
        // right of the graph rather than inside it.
        g.method_51433(this.field_22793, "H " + fmtDem(gMax / 10000.0f), graphX+graphW+6, graphY, C_DIM, false);
        g.method_51433(this.field_22793, "L " + fmtDem(gMin / 10000.0f), graphX+graphW+6, graphY+graphH-8, C_DIM, false);

        // Holdings / stats
        float holdings = this.field_2797.getCoinHoldings(selectedCoinIdx);
        // Holdings print with no decimals and thousands separators; Value multiplies them by the
        // current price.
        g.method_51433(this.field_22793, "Holdings: " + String.format("%,.0f", holdings), x+16, y+120, C_WHITE, false);
        g.method_51433(this.field_22793, "Value: " + String.format("%,.2f DEM", holdings * price), x+170, y+120, C_LIME, false);
        g.method_51433(this.field_22793, "Supply: " + String.format("%,d", this.field_2797.getCoinSupply(selectedCoinIdx)) + " / " + String.format("%,d", def.maxSupply()), x+350, y+120, 0xFFFFD700, false);
        g.method_51433(this.field_22793, "Med Buy: " + fmtDem(this.field_2797.getCoinMedianBuy(selectedCoinIdx)), x+16, y+132, C_GRAY, false);
        g.method_51433(this.field_22793, "Med Sell: " + fmtDem(this.field_2797.getCoinMedianSell(selectedCoinIdx)), x+150, y+132, C_GRAY, false);
        g.method_51433(this.field_22793, "Last Buy: " + fmtDem(this.field_2797.getCoinLastBuy(selectedCoinIdx)), x+284, y+132, C_GRAY, false);

        // Description (wrapped, clipped to the space above the quantity row)
        int ty = y+146;
        // The description is clipped by line count: lines draw at y+146, 156, 166 and 176, and the
        // check after the fourth stops the loop.
        for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(def.description()), W - 32)) {
            g.method_51430(this.field_22793, line, x+16, ty, C_GRAY, false); ty += 10;
            if (ty > y+178) break;
        }

        // Quantity selector
        g.method_51433(this.field_22793, "Qty:", x+90, y+186, C_GRAY, false);
        // The chips are drawn flat, at the same x+120+i*50 positions that case 8 tests.
        for (int i = 0; i < COIN_QTY.length; i++) {
            int bx = x+120+i*50;
            boolean sel = tradeQty == COIN_QTY[i];
            g.method_25294(bx, y+182, bx+44, y + 198, sel ? C_BORDER_L : C_BTN);
            g.method_25300(this.field_22793, COIN_QTY_LABELS[i], bx+22, y+186, sel ? 0xFFFFD700 : C_GRAY);
        }
        int maxBx = x+120+COIN_QTY.length*50;
        g.method_25294(maxBx, y+182, maxBx+44, y + 198, tradeQty == -1 ? C_BORDER_L : C_BTN);
        g.method_25300(this.field_22793, "MAX", maxBx+22, y+186, tradeQty == -1 ? 0xFFFFD700 : C_GRAY);

        // Quote: what the chosen quantity costs (or is worth), including slippage.
        float balance = this.field_2797.getDemBalance();
        float qBuy, qSell;
        // MAX quotes the largest affordable buy and the holdings rounded down to whole coins.
        // Presets quote the preset amount to buy and sell no more than is held.
        if (tradeQty == -1) {
            qBuy = maxAffordableCoins(balance, Math.max(0.0001f, price), def.maxSupply());
            qSell = (float) Math.floor(holdings);
        } else {
            qBuy = tradeQty / 10.0f;
            qSell = Math.min(holdings, tradeQty / 10.0f);
        }
        // The code adds DigitalSpec.slippage's result to the buy price and subtracts it from the
        // sell price, so both quotes include it.
        float slipB = DigitalSpec.slippage(qBuy, 0, def.maxSupply());
        float slipS = DigitalSpec.slippage(qSell, 0, def.maxSupply());
        float estBuyDem = qBuy * price * (1.0f + slipB);
        float estSellDem = qSell * price * (1.0f - slipS);
        // Buying needs at least one whole coin. The balance may be up to 0.1% short of the
        // estimate and still enable the button.
        boolean canBuy = qBuy >= 1.0f && balance >= estBuyDem * 0.999f;
        boolean canSell = qSell >= 1.0f;

        int btnW = 338, btnH = 22;
        int buyX = x+16, sellX = buyX + btnW + 12, btnY = y+214;
        boolean bh = mx >= buyX && mx < buyX+btnW && my >= btnY && my < btnY+btnH;
        boolean sh = mx >= sellX && mx < sellX+btnW && my >= btnY && my < btnY+btnH;
        g.method_25294(buyX, btnY, buyX + btnW, btnY + btnH, bh && canBuy ? 0xFF1A3A1A : 0xFF0A1A0A);
        g.method_25294(buyX, btnY, buyX + btnW, btnY+1, canBuy ? 0xFF2A5A2A : C_BORDER);
        g.method_25294(sellX, btnY, sellX + btnW, btnY + btnH, sh && canSell ? 0xFF3A1A1A : 0xFF1A0A0A);
        g.method_25294(sellX, btnY, sellX + btnW, btnY+1, canSell ? 0xFF5A2A2A : C_BORDER);
        g.method_25300(this.field_22793, "\u25B2 BUY " + String.format("%,.0f", qBuy) + " ~ " + String.format("%,.2f", estBuyDem) + " DEM", buyX + btnW/2, btnY+7, canBuy ? C_LIME : C_DIM);
        g.method_25300(this.field_22793, "\u25BC SELL " + String.format("%,.0f", qSell) + " ~ " + String.format("%,.2f", estSellDem) + " DEM", sellX + btnW/2, btnY+7, canSell ? C_RED : C_DIM);
        // The tooltip also shows the sell value floored to whole emeralds, since DEM converts 1:1
        // on withdrawal.
        if (sh && canSell) {
            String rc = "You receive about " + String.format("%,.2f", estSellDem) + " DEM ("
                    + String.format("%,.0f", Math.floor(estSellDem)) + " emeralds after withdrawal)";
            int rw = this.field_22793.method_1727(rc);
            g.method_25294(x+360-rw/2-5, y+202, x+360+rw/2+5, y+212, C_BG);
            g.method_25300(this.field_22793, rc, x+360, y+204, C_GRAY);
        }

        if (statusTicks > 0) g.method_25300(this.field_22793, statusMsg, x + W/2, y+244, C_WHITE);
    }

    /** Max coins buyable for `bal` DEM under the quadratic slippage curve; when slippage
     *  would run high, falls back to a flat 1.40x price estimate. */
    private static float maxAffordableCoins(float bal, float price, long supply) {
        // With a = 5/supply, the cost q*price*(1+a*q) equals bal when q = (-1 + sqrt(1 +
        // 4a*bal/price))/(2a). Example: supply 1,000,000, price 1 and bal 1000 give sqrt(1.02) ≈
        // 1.00995 and q ≈ 995, which costs about 999.95.
        if (price <= 0 || bal <= 0) return 0;
        double a = 0.5 * 10 / supply;
        double q = (-1 + Math.sqrt(1 + 4 * a * bal / price)) / (2 * a);
        // If that answer would exceed 8% of supply (q/supply*5 > 0.40), the estimate switches to
        // bal/(1.4*price).
        if ((q / supply) * 5.0 > 0.40f) q = bal / (price * (double) 1.40f);
        return (float) Math.floor(q);
    }

    /**
     * Same orientation as the stock sparkline: history index 0 becomes the rightmost point.
     */
    private int[] getCoinSparkline(int coinIdx, int length) {
        int[] result = new int[length];
        for (int h = 0; h < length; h++) result[length - 1 - h] = this.field_2797.getCoinHistoryTk(coinIdx, h);
        return result;
    }

    /**
     * Same 57x14 box as every page's Back test in method_25402, at x+8..x+65 and y+4..y+18.
     */
    private void drawBackButton(class_332 g, int x, int y, int mx, int my) {
        boolean h = mx >= x+8 && mx < x+65 && my >= y+4 && my < y+18;
        btn(g, x+8, y+4, x+65, y+18, h ? C_BTN_H : C_BTN);
        g.method_25300(this.field_22793, "\u2190 Back", x+36, y+8, C_GRAY);
    }

    /**
     * Returns true so a click branch can switch page and report the click as handled in one
     * expression.
     */
    private boolean switchToCoin() {
        this.page = 8;
        return true;
    }

    /**
     * At or above 1 DEM it shows two decimals; below that it shows four: 0.01234 shows as 0.0123.
     */
    private static String fmtDem(float v) { return v >= 1.0f ? String.format("%.2f", v) : String.format("%.4f", v); }

    private void sendCoinTradePacket(boolean isBuy) {
        if (selectedCoinIdx < 0) return;
        DigitalSpec.CoinDef def = DigitalSpec.byIndex(selectedCoinIdx);
        class_310 mc = class_310.method_1551();
        if (def == null || mc.method_1562() == null) return;
        int qty = tradeQty;
        if (qty == -1) {
            // MAX: largest buy under the slippage curve, or the whole holdings to sell,
            // rounded down to whole coins.
            float price = Math.max(0.0001f, this.field_2797.getCoinPrice(selectedCoinIdx));
            // MAX is converted to tenths and capped at 2,000,000,000 so the cast stays inside the
            // int range.
            if (isBuy) qty = (int) Math.min(2_000_000_000L,
                    (long) (maxAffordableCoins(this.field_2797.getDemBalance(), price, def.maxSupply()) * 10.0f));
            else qty = (int) Math.min(2_000_000_000L,
                    (long) (this.field_2797.getCoinHoldings(selectedCoinIdx) * 10.0f));
            // Drops the tenths so only whole coins are sent: 9957 becomes 9950. Anything under one
            // coin stops with a status message instead.
            qty -= qty % 10;
            if (qty < 1) { statusMsg = "\u00A7cNothing to trade."; statusTicks = 60; return; }
        }
        mc.method_1562().method_52787(new class_2817(
                new TelraRiaHandler.MarketTradePacket("coin_" + def.id(), qty, isBuy)));
        statusMsg = isBuy ? "\u00A76\u2714 Buying " + def.ticker() + "..." : "\u00A76\u2714 Selling " + def.ticker() + "...";
        statusTicks = 60;
    }

    // ==========================================
    // INPUT HANDLING -- mouse remapped into panel space for all hit-testing
    // ==========================================

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Remaps once, so every page test below uses layout coordinates. The input field and super
        // also receive the remapped values.
        mx = toVirtualX(mx);
        my = toVirtualY(my);
        int x = this.field_2776, y = this.field_2800;
        if (button == 0) {
            // Recorded for every left click before any hit test, so btn can animate whichever
            // button lies under it.
            pressX = mx;
            pressY = my;
            pressAt = System.currentTimeMillis();
            // Each case repeats the rectangles of its page's renderer. A click that hits nothing
            // falls out of the switch and goes to super.
            switch (page) {
                case 0 -> {
                    for (int i = 0; i < Commodity.getSectorCount(); i++) {
                        int ry = y+62+i*24;
                        // The fund buttons have no MAX: a MAX left from a stock or coin page falls back to 10 shares.
                        if (mx>=x+6 && mx<x+W-6 && my>=ry && my<ry+23) { selectedSector=i; page=1; if (tradeQty == -1) tradeQty = 100; return true; }
                    }
                    int botY = y + 62 + Commodity.getSectorCount() * 24;
                    int btnY = botY + 32, btnW = 108, gap = 10;
                    int totalBtnW = btnW*6 + gap*5;
                    int btnStart = x + (W - totalBtnW) / 2;
                    // Dividends
                    if (mx>=btnStart && mx<btnStart+btnW && my>=btnY && my<btnY+22) { sendDividendPacket(); return true; }
                    // Digital Specs
                    int dsX = btnStart + btnW + gap;
                    // Clears the selected coin so that a later page 8 visit without a coin shows
                    // only the back button.
                    if (mx>=dsX && mx<dsX+btnW && my>=btnY && my<btnY+22) { page = 7; selectedCoinIdx = -1; return true; }
                    // Accounts
                    int accX = dsX + btnW + gap;
                    if (mx>=accX && mx<accX+btnW && my>=btnY && my<btnY+22) { page=3; return true; }
                    // Analytics
                    int anaX = accX + btnW + gap;
                    if (mx>=anaX && mx<anaX+btnW && my>=btnY && my<btnY+22) { page=4; return true; }
                    // MoneyMan
                    int mmX = anaX + btnW + gap;
                    // Opening the advisor focuses the input so typing works without clicking the
                    // field first.
                    if (mx>=mmX && mx<mmX+btnW && my>=btnY && my<btnY+22) { page=5; if(moneyManInput!=null) moneyManInput.method_25365(true); return true; }
                    // Shop
                    int shX = mmX + btnW + gap;
                    // Entering the shop asks the server for a sync; receiveShopSync then refreshes
                    // the owned and equipped tags.
                    if (mx>=shX && mx<shX+btnW && my>=btnY && my<btnY+22) { page=6; shopSynced=false; sendShopPurchase("sync",""); return true; }
                }
                case 1 -> {
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=0; selectedSector=-1; return true; }
                    int[] si = this.field_2797.getStockIndicesForSector(selectedSector);
                    int rowH = si.length > 9 ? 18 : 22;
                    for (int i = 0; i < si.length; i++) {
                        int ry = y+42+i*rowH;
                        // Opening a stock resets the quantity to 100, that is 10 shares.
                        if (mx>=x+6 && mx<x+W-6 && my>=ry && my<ry+rowH-1) { selectedStockIdx=si[i]; tradeQty=100; page=2; return true; }
                    }
                    int footY = y+42+si.length*rowH+6, fBtnW = 130;
                    // Fund buttons span footY+24 to footY+40, matching the 16 px buttons in
                    // renderSector.
                    if (mx>=x+16 && mx<x+16+fBtnW && my>=footY+24 && my<footY+40) { sendFundTradePacket(true); return true; }
                    if (mx>=x+160 && mx<x+160+fBtnW && my>=footY+24 && my<footY+40) { sendFundTradePacket(false); return true; }
                }
                case 2 -> {
                    // Leaving the trade page clears the stock, any pending invest confirmation and
                    // MAX, so the fund buttons never receive -1.
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=1; selectedStockIdx=-1; investConfirm=false; if (tradeQty == -1) tradeQty = 100; return true; }
                    // Graph toggle buttons
                    if (mx>=x+105 && mx<x+133 && my>=y+48 && my<y+60) { historyView = 7; return true; }
                    if (mx>=x+137 && mx<x+165 && my>=y+48 && my<y+60) { historyView = 14; return true; }
                    if (mx>=x+169 && mx<x+197 && my>=y+48 && my<y+60) { historyView = 30; return true; }
                    // Quantity buttons
                    for (int i = 0; i < QTY_OPTIONS.length; i++) {
                        int bx = x+120+i*50, by = y+182;
                        if (mx>=bx && mx<bx+44 && my>=by && my<by+16) { tradeQty = QTY_OPTIONS[i]; return true; }
                    }
                    int maxBx = x+120+QTY_OPTIONS.length*50, maxBy = y+182;
                    if (mx>=maxBx && mx<maxBx+44 && my>=maxBy && my<maxBy+16) { tradeQty = -1; return true; }
                    if (!investConfirm) {
                        int btnW = 220;
                        int buyX = x+16, sellX = buyX+btnW+6, invX = sellX+btnW+6;
                        // Buy, sell and invest are tested only while the confirm step is closed,
                        // matching what renderTrade draws.
                        if (mx>=buyX && mx<buyX+btnW && my>=y+214 && my<y+236) { sendTradePacket(true); return true; }
                        if (mx>=sellX && mx<sellX+btnW && my>=y+214 && my<y+236) { sendTradePacket(false); return true; }
                        if (mx>=invX && mx<invX+btnW && my>=y+214 && my<y+236) { investConfirm=true; return true; }
                    } else {
                        int cfmW = 120, cfmX = x+360-cfmW-8, canX = x+360+8;
                        // Confirm sends first and then closes the step, so a missing connection
                        // still returns to the normal row.
                        if (mx>=cfmX && mx<cfmX+cfmW && my>=y+228 && my<y+250) { sendInvestPacket(); investConfirm=false; return true; }
                        if (mx>=canX && mx<canX+cfmW && my>=y+228 && my<y+250) { investConfirm=false; return true; }
                    }
                }
                case 3 -> {
                    // Back
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=0; return true; }
                    // Regular savings: amount selector
                    int[] amtOpt = {10, 50, 100, 250, 500, 1000};
                    for (int i = 0; i < amtOpt.length; i++) {
                        int bx = x+70+i*48, by = y+84;
                        // The amount chip sets only the local amount; it is sent with the next
                        // deposit or withdraw click.
                        if (mx>=bx && mx<bx+42 && my>=by && my<by+14) { savingsDepositQty = amtOpt[i]; return true; }
                    }
                    // Regular deposit
                    if (mx>=x+16 && mx<x+136 && my>=y+104 && my<y+122) { sendSavingsPacket(0, savingsDepositQty); return true; }
                    // Regular withdraw (specific)
                    if (mx>=x+150 && mx<x+270 && my>=y+104 && my<y+122) { sendSavingsPacket(1, savingsDepositQty); return true; }
                    // Regular withdraw all
                    if (mx>=x+290 && mx<x+370 && my>=y+104 && my<y+122) { sendSavingsPacket(1, 999999); return true; }
                    // Limited time savings
                    int limBal = this.field_2797.getLimitedBalance();
                    // The high-yield buttons are tested only in the state that draws them: an
                    // active account first, otherwise an available offer.
                    boolean hasActiveLim = limBal > 0;
                    boolean limAvail = this.field_2797.isLimitedOfferAvail();
                    if (hasActiveLim) {
                        // Withdraw specific
                        if (mx>=x+16 && mx<x+166 && my>=y+194 && my<y+212) { sendSavingsPacket(3, savingsDepositQty); return true; }
                        // Withdraw all
                        if (mx>=x+180 && mx<x+300 && my>=y+194 && my<y+212) { sendSavingsPacket(3, 999999); return true; }
                        // Deposit more
                        boolean isExpired = this.field_2797.getLimitedDaysRemaining() <= 0;
                        // Deposit-more needs the same not-expired and under-1000 conditions that
                        // decide whether renderAccounts draws it.
                        if (!isExpired && limBal < 1000 && mx>=x+320 && mx<x+450 && my>=y+194 && my<y+212) { sendSavingsPacket(2, savingsDepositQty); return true; }
                    } else if (limAvail) {
                        if (mx>=x+16 && mx<x+216 && my>=y+192 && my<y+214) { sendSavingsPacket(2, savingsDepositQty); return true; }
                    }
                }
                case 4 -> {
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=0; return true; }
                }
                case 5 -> {
                    // Back button
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=0; return true; }
                    // Send button
                    int sendX = x + W - 60, sendY = y + H - 38 + 14;
                    // Send is checked before the field, so a click on the button never moves the
                    // caret.
                    if (mx>=sendX && mx<sendX+48 && my>=sendY && my<sendY+16) { submitMoneyManQuery(); return true; }
                    // Input field click
                    if (moneyManInput != null) moneyManInput.method_25402(mx, my, button);
                }
                case 6 -> {
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=0; return true; }
                    // Category tabs
                    if (my>=y+26 && my<y+40) {
                        String[] cats = {"Chat Tags"};
                        for (int ci = 0; ci < cats.length; ci++) {
                            int tabX = x+16+ci*110;
                            if (mx>=tabX && mx<tabX+100) { shopCategory=ci; return true; }
                        }
                    }
                    if (shopCategory==0) {
                        int row = 0;
                        for (Map.Entry<String, ChatTagManager.TagDef> entry : ChatTagManager.TAGS.entrySet()) {
                            // Button positions per row repeat renderChatTagShop's layout: 76x12 at
                            // x+W-90, 16 px into the row.
                            int ry = y+68+row*32, btnX = x+W-90, btnBY = ry+16, btnBW = 76;
                            if (mx>=btnX && mx<btnX+btnBW && my>=btnBY && my<btnBY+12) {
                                String tagId = entry.getKey();
                                boolean owned = ownedTags.contains(tagId), equipped = tagId.equals(activeTag);
                                // The action follows the same owned/equipped state that chose the
                                // button label on screen.
                                if (owned && equipped) sendShopPurchase("unequip", tagId);
                                else if (owned) sendShopPurchase("equip", tagId);
                                else sendShopPurchase("buy", tagId);
                                return true;
                            }
                            row++;
                        }
                    }
                }
                case 7 -> {
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=0; return true; }
                    // Clicking the pinned DEM row opens the converter page.
                    if (mx>=x+6 && mx<x+W-6 && my>=y+56 && my<y+79) { page = 9; return true; } // DEM row
                    for (int i = 0; i < DigitalSpec.getCoinCount(); i++) {
                        int ry = y+80+i*24;
                        // Opening a coin sets the quantity to 1000, which is 100 coins on the coin
                        // scale.
                        if (mx>=x+6 && mx<x+W-6 && my>=ry && my<ry+23) { selectedCoinIdx=i; tradeQty=1000; return switchToCoin(); }
                    }
                }
                case 8 -> {
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=7; selectedCoinIdx=-1; return true; }
                    if (mx>=x+105 && mx<x+133 && my>=y+48 && my<y+60) { historyView=7; return true; }
                    if (mx>=x+137 && mx<x+165 && my>=y+48 && my<y+60) { historyView=14; return true; }
                    if (mx>=x+169 && mx<x+197 && my>=y+48 && my<y+60) { historyView=30; return true; }
                    // Coin quantity presets
                    for (int i = 0; i < COIN_QTY.length; i++) {
                        int bx = x+120+i*50, by = y+182;
                        if (mx>=bx && mx<bx+44 && my>=by && my<by+16) { tradeQty=COIN_QTY[i]; return true; }
                    }
                    // The MAX chip's x uses QTY_OPTIONS.length, which is 6 like COIN_QTY.length,
                    // so it lines up with the chip drawn at x+120+6*50.
                    int maxBx = x+120+QTY_OPTIONS.length*50;
                    if (mx>=maxBx && mx<maxBx+44 && my>=y+182 && my<y+198) { tradeQty=-1; return true; }
                    int btnW = 338;
                    int buyX = x+16, sellX = buyX + btnW + 12;
                    if (mx>=buyX && mx<buyX+btnW && my>=y+214 && my<y+236) { sendCoinTradePacket(true); return true; }
                    if (mx>=sellX && mx<sellX+btnW && my>=y+214 && my<y+236) { sendCoinTradePacket(false); return true; }
                }
                case 9 -> {
                    if (mx>=x+8 && mx<x+65 && my>=y+4 && my<y+18) { page=7; return true; }
                    int[] amts = {1, 10, 100, 500, 1000, 5000};
                    for (int i = 0; i < amts.length; i++) {
                        int bx = x+108+i*58;
                        // Only the local amount changes; the deposit and withdraw buttons read
                        // demConvertQty when clicked.
                        if (mx>=bx && mx<bx+52 && my>=y+172 && my<y+188) { demConvertQty=amts[i]; return true; }
                    }
                    int btnW = 338;
                    int depX = x + 16, wdX = depX + btnW + 12;
                    if (mx>=depX && mx<depX+btnW && my>=y+204 && my<y+226) { sendDemConvertPacket(true); return true; }
                    if (mx>=wdX && mx<wdX+btnW && my>=y+204 && my<y+226) { sendDemConvertPacket(false); return true; }
                }
            }
        }
        // Unhandled clicks and non-left buttons reach the superclass with remapped coordinates.
        return super.method_25402(mx, my, button);
    }

    /**
     * MAX is recomputed from current values rather than from the drawn quote, so the amount sent
     * can differ from the button label if prices moved between the render and the click.
     */
    private void sendTradePacket(boolean isBuy) {
        if (selectedStockIdx<0) return;
        class_310 mc = class_310.method_1551();
        if (mc.method_1562()!=null) {
            int qty = tradeQty;
            if (qty == -1) {
                // MAX mode: calculate actual max
                int price = this.field_2797.getStockPrice(selectedStockIdx);
                float holdings = this.field_2797.getStockHoldings(selectedStockIdx) / 10.0f;
                int cash = this.field_2797.getPlayerEmeralds();
                if (isBuy) {
                    // Max buy qty: solve quadratic for fee consistency
                    if (price > 0) {
                        float a = 0.001f * price;
                        float b = price;
                        float c = -cash;
                        float disc = b*b - 4*a*c;
                        float maxBuy = disc > 0 ? (-b + (float)Math.sqrt(disc)) / (2*a) : 0;
                        maxBuy = Math.max(0, Math.min((float)Math.floor(maxBuy), 1000.0f - holdings));
                        // Converts whole shares to the tenths unit the packet uses: 10 shares
                        // sends 100.
                        qty = (int)(maxBuy * 10); // convert to units for packet
                    } else qty = 0;
                } else {
                    // Max sell: sell all holdings
                    qty = this.field_2797.getStockHoldings(selectedStockIdx);
                }
            }
            // Nothing is sent when MAX works out to zero or less, and no status is shown then.
            if (qty <= 0) return;
            mc.method_1562().method_52787(new class_2817(
                new TelraRiaHandler.MarketTradePacket(this.field_2797.getStockId(selectedStockIdx), qty, isBuy)));
            statusMsg = isBuy ? "\u00A7a\u2714 Buying..." : "\u00A7c\u2714 Selling...";
            statusTicks = 60;
        }
    }

    /**
     * Sends tradeQty unchanged in tenths, under the id "fund_" plus the sector id.
     */
    private void sendFundTradePacket(boolean isBuy) {
        if (selectedSector<0) return;
        class_310 mc = class_310.method_1551();
        if (mc.method_1562()!=null) {
            String fundId = "fund_" + Commodity.SECTOR_IDS[selectedSector];
            mc.method_1562().method_52787(new class_2817(
                new TelraRiaHandler.MarketTradePacket(fundId, tradeQty, isBuy)));
            statusMsg = isBuy ? "\u00A7a\u2714 Buying fund..." : "\u00A7c\u2714 Selling fund...";
            statusTicks = 60;
        }
    }

    private void sendDividendPacket() {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562()!=null) {
            mc.method_1562().method_52787(new class_2817(new TelraRiaHandler.DividendCollectPacket()));
            statusMsg = "\u00A7eCollecting dividends...";
            statusTicks = 60;
        }
    }

    private void sendSavingsPacket(int action, int amount) {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562()!=null) {
            mc.method_1562().method_52787(new class_2817(new TelraRiaHandler.SavingsPacket(action, amount)));
            // Even actions (0 and 2) are deposits and odd ones (1 and 3) are withdrawals.
            statusMsg = action % 2 == 0 ? "\u00A7a\u2714 Depositing..." : "\u00A7c\u2714 Withdrawing...";
            statusTicks = 60;
        }
    }

    private void sendInvestPacket() {
        if (selectedStockIdx<0) return;
        class_310 mc = class_310.method_1551();
        if (mc.method_1562()!=null) {
            // Presets convert tenths to whole items, so 100 sends 10. MAX sends 9999.
            int maxItems = tradeQty == -1 ? 9999 : tradeQty / 10;
            mc.method_1562().method_52787(new class_2817(
                new TelraRiaHandler.InvestPacket(this.field_2797.getStockId(selectedStockIdx), maxItems)));
            statusMsg = "\u00A7b\u2714 Investing items...";
            statusTicks = 60;
        }
    }

    /**
     * Sends only the packet; it does not set a status message.
     */
    private void sendShopPurchase(String action, String itemId) {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562()!=null)
            mc.method_1562().method_52787(new class_2817(new TelraRiaHandler.ShopPurchasePacket(action, itemId)));
    }

    /**
     * It checks, in order, that the input exists, that the trimmed text is not empty, and that the
     * cooldown has passed; any failure drops the submit silently.
     */
    private void submitMoneyManQuery() {
        if (moneyManInput == null) return;
        String text = moneyManInput.method_1882().trim();
        if (text.isEmpty()) return;
        if (System.currentTimeMillis() < moneyManCooldownUntil) return;

        // The question and a "..." placeholder are added together to keep the question/reply
        // parity; receiveMoneyManResponse later replaces the placeholder.
        moneyManChat.add(text);
        moneyManChat.add("...");
        // Send to server
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() != null)
            mc.method_1562().method_52787(new class_2817(
                new TelraRiaHandler.MoneyManPacket(text)));
        // The text is cleared even without a connection, while the chat entries stay.
        moneyManInput.method_1852("");
        // Wall-clock time, like the press animation, so the frame rate doesn't shorten it.
        moneyManCooldownUntil = System.currentTimeMillis() + 1000;
        // Jumps the chat view back to the newest lines.
        mmScrollOffset = 0; // Reset to bottom on new message
        // Trim history
        while (moneyManChat.size() > 40) moneyManChat.remove(0);
    }

    /**
     * Searches from the end so the newest placeholder is filled first and jumps the view back to
     * the bottom.
     */
    public void receiveMoneyManResponse(String response) {
        // Replace the latest "..." placeholder with the response
        for (int i = moneyManChat.size()-1; i >= 0; i--) {
            if (moneyManChat.get(i).equals("...")) {
                moneyManChat.set(i, response); mmScrollOffset = 0; return;
            }
        }
        // With no placeholder left, the reply is appended at the end of the log.
        moneyManChat.add(response);
        mmScrollOffset = 0;
    }

    /**
     * owned is a comma-separated list of tag ids, trimmed one by one; an empty string leaves no
     * tags owned.
     */
    public void receiveShopSync(String owned, String active) {
        ownedTags.clear();
        if (!owned.isEmpty()) {
            for (String tag : owned.split(",")) {
                ownedTags.add(tag.trim());
            }
        }
        activeTag = active;
        shopSynced = true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // On the advisor page, each wheel step moves 3 lines: up scrolls toward older lines and
        // down toward newer ones.
        if (page == 5) {
            mmScrollOffset += scrollY > 0 ? 3 : -3;
            // 20 matches renderMoneyMan's 290/14 visible lines, so the clamp agrees with what is
            // drawn.
            int maxVisibleLines = 20;
            int maxScroll = Math.max(0, mmTotalLines - maxVisibleLines);
            mmScrollOffset = Math.max(0, Math.min(mmScrollOffset, maxScroll));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the advisor input has focus, Enter submits and Escape releases focus.
        if (page == 5 && moneyManInput != null && moneyManInput.method_25370()) {
            if (keyCode == 257 || keyCode == 335) { // Enter
                submitMoneyManQuery(); return true;
            }
            if (keyCode == 256) { // Escape
                moneyManInput.method_25365(false); return true;
            }
            if (moneyManInput.method_25404(keyCode, scanCode, modifiers)) return true;
            // Every other key is consumed even when the field ignores it, so typing never triggers
            // the screen's own key handling.
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // Characters reach the field only on page 5 while it has focus; otherwise they go to the
        // superclass.
        if (page == 5 && moneyManInput != null && moneyManInput.method_25370())
            return moneyManInput.method_25400(codePoint, modifiers);
        return super.method_25400(codePoint, modifiers);
    }
}
