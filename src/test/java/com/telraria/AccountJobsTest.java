/*
 * Replays typed lines through Play to exercise three terminal features end to end: depositing into
 * savings and earning interest after a game day, investing held items for shares behind a
 * confirmation click, and buying and toggling a chat tag in the shop. Each test opens the terminal
 * with a use line and clicks the fixed panel coordinates in the constants. It ticks so the
 * server's answers arrive, then checks chat, the open menu's synced values and the server-side
 * PlayerPortfolio and SavingsManager figures.
 */
package com.telraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.market.MarketMenu;
import com.telraria.market.MarketScreen;
import com.telraria.market.PlayerPortfolio;
import com.telraria.market.SavingsManager;

import net.minecraft.class_1661;
import net.minecraft.class_1802;

import org.junit.jupiter.api.Test;

/** Jobs 10 (savings), 11 (invest items) and 13 (chat tags), played through the terminal's screen. */
class AccountJobsTest {
    // Panel coordinates of the buttons (the overview's bottom row, then each page's own).
    static final String ACCOUNTS = "screen click 300 320", SHOP = "screen click 650 320";
    static final String METALS = "screen click 100 70", IRON_ROW = "screen click 100 50";
    static final String INVEST = "screen click 550 225", CONFIRM = "screen click 290 240";
    static final String AMOUNT_250 = "screen click 230 90", DEPOSIT = "screen click 70 112";
    static final String BARON_BUTTON = "screen click 660 90";

    /**
     * Casts the client's field_1755 to MarketScreen, so this works only while the terminal screen
     * is open.
     */
    static MarketMenu menu(Play play) {
        return ((MarketScreen) play.game.client.field_1755).getScreenHandler();
    }

    /**
     * Sums stack sizes over every slot holding the item, so split stacks count together.
     */
    static int count(Play play, String name, String item) {
        class_1661 inv = play.player(name).method_31548();
        int n = 0;
        for (int i = 0; i < inv.method_5439(); i++) {
            if (inv.method_5438(i).method_31574(class_1802.itemById(item))) n += inv.method_5438(i).method_7947();
        }
        return n;
    }

    @Test
    void savingsDepositIsShownKeptAndEarnsInterestAfterAGameDay() {
        // 300 emeralds in, 250 deposited, which leaves the 50 checked below.
        Play play = new Play().trader("acc10", 300, 0)
                .run("acc10 use 0 64 0", "tick 1", ACCOUNTS, "tick 1", AMOUNT_250, DEPOSIT, "tick 2");
        assertEquals("✔ Deposited 250e. Balance: 250e (locked 20 days)", play.last("acc10"));
        assertEquals(250, menu(play).getSavingsBalance());
        assertEquals(50, menu(play).getPlayerEmeralds());

        // Close the screen, let a game day pass, open the terminal again.
        play.run("screen key 256", "tick 24000", "acc10 use 0 64 0", "tick 1");
        // 3% a day, floored: 257.5 -> 257.
        assertEquals(257, menu(play).getSavingsBalance());
        // The menu copy and SavingsManager agree and cash is unchanged, so the interest goes into
        // the balance rather than being paid out as emeralds.
        assertEquals(257, SavingsManager.getRegularBalance(play.player("acc10")));
        assertEquals(50, PlayerPortfolio.countEmeralds(play.player("acc10")));
    }

    @Test
    void investItemsConfirmTakesTheItemsAndGivesShares() {
        Play play = new Play().trader("acc11", 10, 0)
                .run("acc11 give iron_ingot 20", "acc11 use 0 64 0", "tick 1", METALS, "tick 1", IRON_ROW, "tick 1",
                        INVEST, "tick 2");
        assertEquals(20, count(play, "acc11", "iron_ingot"), "INVEST only asks for confirmation");

        play.run(CONFIRM, "tick 2");
        // The trade page's default quantity is 10; an ingot is worth 0.25 at price 15, plus the 15% bonus.
        assertEquals("✔ Invested 10 items → 0.2 Iron shares (15% bonus)", play.last("acc11"));
        assertEquals(10, count(play, "acc11", "iron_ingot"));
        // The exact share count behind the rounded 0.2 in the message: 10 × 0.25 × 1.15 / 15 ≈
        // 0.1917.
        assertEquals(10 * 0.25f * 1.15f / 15f, PlayerPortfolio.getHoldings(play.player("acc11"), "iron"), 1e-4f);
    }

    @Test
    void shopBuysAndEquipsATagThatPrefixesChat() {
        // 1100 emeralds, so the 1000e tag leaves 100; acc13b joins only to read acc13's chat.
        Play play = new Play().trader("acc13", 1100, 0)
                .run("join acc13b", "acc13 use 0 64 0", "tick 1", SHOP, "tick 2", BARON_BUTTON, "tick 2");
        assertEquals("Purchased [Baron] for 1000e! Tag equipped.", play.last("acc13"));
        assertEquals(100, PlayerPortfolio.countEmeralds(play.player("acc13")));

        // shop_sync told the screen the tag is owned and worn, so the same button now unequips, then equips.
        play.run(BARON_BUTTON, "tick 2");
        assertEquals("Tag unequipped.", play.last("acc13"));
        play.run(BARON_BUTTON, "tick 2");
        assertEquals("Equipped [Baron]", play.last("acc13"));

        play.run("acc13 say hi", "acc13b say yo");
        // said() strips § codes, so the tag prefix is compared as plain text.
        assertTrue(play.said("acc13b").contains("[Baron] acc13: hi"), play.said("acc13b").toString());
        assertEquals("<acc13b> yo", play.last("acc13"), "an untagged player chats as usual");
    }
}
