/*
 * Checks the market terminal from placement to its screen. The placement test counts supply
 * signals and broadcast lines, and the opening test compares the server's menu with the client
 * screen's menu after properties sync. The drawing test saves each read-only page as a PNG and
 * compares every pair pixel by pixel. Screen clicks use panel coordinates, and each page change is
 * followed by a tick so the next save shows it.
 */
package com.telraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.market.MarketMenu;
import com.telraria.market.MarketSavedData;
import com.telraria.market.MarketScreen;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2-4: placing the terminal, opening it, and the screen's read-only pages. */
class TerminalJobsTest {
    /**
     * Compared with equals, so any change to this text makes the counts below fail.
     */
    private static final String ONLINE = "[Market] The Market Terminal is online! Trading has begun.";

    @Test
    void placingActivatesOnceRegistersContainersAndSignalsEveryFifthPlacement() {
        Play play = new Play().run("join tj2a", "join tj2b", "tj2a give market_terminal:market_terminal 2",
                "tj2a give chest", "tj2a give barrel", "tj2a give stone 2");
        // The market starts inactive; placing the first terminal turns it on.
        assertFalse(play.market().isMarketActivated());
        play.run("tj2a place market_terminal:market_terminal 0 64 0", "tj2a place chest 1 64 0", "tj2a place barrel 2 64 0");
        MarketSavedData market = play.market();
        assertTrue(market.isMarketActivated());
        // The chest and the barrel are both recorded with the placer's UUID as owner.
        assertEquals(play.player("tj2a").method_5667(), market.getChestOwner(new class_2338(1, 64, 0)));
        assertEquals(play.player("tj2a").method_5667(), market.getChestOwner(new class_2338(2, 64, 0)));

        // Terminal, chest and barrel were placements 1 to 3, so this stone is the 4th and stone
        // supply is still exactly 0.
        play.run("tj2a place stone 3 64 0"); // 4th placement: no signal yet
        assertEquals(0f, market.getStock("stone").supplyAccumulator);
        play.run("tj2a place stone 5 64 0"); // 5th placement
        assertTrue(market.getStock("stone").supplyAccumulator > 0);

        play.run("tj2a place market_terminal:market_terminal 7 64 0"); // a second terminal: no second broadcast
        // The test counts the online line rather than just checking that it is present, so a
        // second broadcast would make it 2; the other player also sees it exactly once.
        assertEquals(1, play.said("tj2a").stream().filter(ONLINE::equals).count());
        assertEquals(1, play.said("tj2b").stream().filter(ONLINE::equals).count());
    }

    @Test
    void rightClickOpensMenuAndScreenAndSyncsPropertiesToTheClient() {
        Play play = new Play().trader("tj3", 100, 0).run("tj3 use 0 64 0");
        MarketMenu server = assertInstanceOf(MarketMenu.class, play.player("tj3").field_7512);
        MarketScreen screen = assertInstanceOf(MarketScreen.class, play.game.client.field_1755);
        MarketMenu client = screen.getScreenHandler();
        // The two menus are distinct objects, so any value that matches on the client got there by
        // sync.
        assertNotSame(server, client);

        // DEM 40000.00 is 4,000,000 cents: beyond a short, so it travels split in two slots.
        play.run("tj3 give emerald 20", "tj3 /market give tj3 dem 40000", "tick 12");
        // Both menus index prices by STOCK_ORDER position, so one index reads iron on either side.
        int iron = Arrays.asList(MarketMenu.STOCK_ORDER).indexOf("iron");
        // 100 from the trader setup plus the 20 given, seen on the client after the 12 ticks.
        assertEquals(120, client.getPlayerEmeralds());
        assertEquals(server.getStockPrice(iron), client.getStockPrice(iron));
        assertTrue(client.getStockPrice(iron) > 0);
        // The two halves must rejoin to exactly 40000, with no rounding.
        assertEquals(40000f, client.getDemBalance());
    }

    @Test
    void readOnlyPagesDrawAndDiffer(@TempDir Path dir) throws IOException {
        Play play = new Play().trader("tj4", 100, 0).run("tj4 use 0 64 0", "tick 2");
        List<BufferedImage> pages = new ArrayList<>();
        pages.add(save(play, dir, "overview"));
        play.run("screen click 400 320", "tick 1");          // Analytics button
        pages.add(save(play, dir, "analytics"));
        play.run("screen click 30 10", "screen click 100 67", "tick 1"); // Back, then the MTAL row
        pages.add(save(play, dir, "sector"));
        play.run("screen click 30 10", "screen click 180 320", "tick 1"); // Back, then Digital Specs
        pages.add(save(play, dir, "crypto"));
        play.run("screen click 100 90", "tick 1");           // first coin row
        pages.add(save(play, dir, "coin"));
        play.run("screen click 30 10", "screen click 100 66", "tick 1"); // Back to the list, then DEM row
        pages.add(save(play, dir, "dem"));

        // Every pair of the six pages must differ in more than 2000 pixels, so a click that leaves
        // the page unchanged is caught.
        for (int i = 0; i < pages.size(); i++) {
            for (int j = i + 1; j < pages.size(); j++) {
                assertTrue(differingPixels(pages.get(i), pages.get(j)) > 2000, "pages " + i + " and " + j + " look alike");
            }
        }
    }

    /**
     * Saves the current screen to dir/name.png with the screen save command, checks the file is
     * not empty, and reads it back as an image.
     */
    private static BufferedImage save(Play play, Path dir, String name) throws IOException {
        Path file = dir.resolve(name + ".png");
        play.run("screen save " + file);
        assertTrue(Files.size(file) > 0);
        return ImageIO.read(file.toFile());
    }

    /**
     * Walks a's dimensions and counts pixels whose RGB differs; b must be at least as large as a,
     * or getRGB throws.
     */
    private static int differingPixels(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
            }
        }
        return n;
    }
}
