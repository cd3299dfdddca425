/*
 * Exercises the Money Man page through the terminal screen. advisor() sets up a trader with the
 * page open, ask() types a question, presses Enter and returns the newest chat line without colour
 * codes, and chat() reads the screen's private moneyManChat list by reflection. Each test moves a
 * price with /market setprice and checks only the start or a fragment of the reply, never the
 * nickname, since that is picked at random.
 */
package com.telraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.market.MarketScreen;
import com.telraria.market.PlayerPortfolio;

import java.util.List;

import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** Job 12: the Money Man page and each kind of question MoneyManAI answers (the quota and gate are in HandlerRulesTest). */
class AdvisorTest {
    static final String MONEY_MAN = "screen click 530 320", ASK = "screen click 680 362";

    /** A trader (owning 5 iron shares if {@code owns}) with the Money Man page open. */
    static Play advisor(String name, boolean owns) {
        Play play = new Play().trader(name, 300, 0);
        // These 5 iron shares are what later tests value at 200.0e after the price is set to 40.
        if (owns) play.run(name + " /market buy iron 5");
        return play.run(name + " use 0 64 0", "tick 1", MONEY_MAN, "tick 1");
    }

    /** The screen's Money Man chat: questions and replies in turn. */
    @SuppressWarnings("unchecked")
    static List<String> chat(Play play) {
        // The field is private, hence setAccessible; if it is missing or renamed, the test fails
        // with an AssertionError.
        try {
            var field = MarketScreen.class.getDeclaredField("moneyManChat");
            field.setAccessible(true);
            return (List<String>) field.get(play.game.client.field_1755);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types a question, presses Enter, ticks; the reply it shows, plain. */
    static String ask(Play play, String question) {
        // The last chat entry is the reply because questions and replies alternate; tick 20 gives
        // the reply time to arrive.
        play.run("screen type " + question, "screen key 257", "tick 20");
        List<String> chat = chat(play);
        return class_3222.plain(chat.get(chat.size() - 1));
    }

    @Test
    void pageShowsTheReplyAndAskWaitsForTheCooldown() throws InterruptedException {
        // The first question is sent with Enter. The second uses the ASK button two ticks later,
        // still inside the cooldown, so the chat holds only one question and its reply.
        Play play = advisor("adv1", true).run("screen type iron", "screen key 257", "tick 2", "screen type gold", ASK, "tick 2");
        assertEquals(2, chat(play).size(), "the second question waits for the cooldown");
        assertEquals("iron", chat(play).get(0));
        assertTrue(class_3222.plain(chat(play).get(1)).startsWith("Iron 15.0e"), chat(play).get(1));

        Thread.sleep(1000); // the cooldown is a second of wall-clock time
        play.run(ASK, "tick 2");
        assertEquals("gold", chat(play).get(2));
        assertTrue(class_3222.plain(chat(play).get(3)).startsWith("Gold 25.0e"), chat(play).get(3));
    }

    @Test
    void whatsHotNamesTheTopMoverAtItsPrice() {
        Play play = advisor("adv4", true).run("adv4 /market setprice iron 40");
        String reply = ask(play, "what's hot");
        assertTrue(reply.startsWith("Hot off the tape, "), reply);
        assertTrue(reply.contains(": Iron 40.0e +"), reply);
    }

    @Test
    void aStockNameGivesItsPriceAndTheHolding() {
        Play play = advisor("adv5", true).run("adv5 /market setprice iron 40");
        String reply = ask(play, "iron");
        assertTrue(reply.startsWith("Iron 40.0e +"), reply);
        assertTrue(reply.contains("You hold 5.0 shares worth 200.0e"), reply);
    }

    @Test
    void shouldISellAdvisesAgainstTheMedianBuy() {
        Play play = advisor("adv6", true).run("adv6 /market buy diamond 1", "adv6 /market setprice diamond 80");
        String reply = ask(play, "should I sell diamond");
        assertTrue(reply.startsWith("Diamond at 80.0e. That's +"), reply);
        // A median buy of 50 at price 80 is +60%, past the 10% sell line, and the player holds the
        // share.
        assertTrue(reply.contains("against your median buy of 50.") && reply.contains("SELL."), reply);
    }

    @Test
    void bestSectorQuotesTheLeadingSector() {
        Play play = advisor("adv7", true).run("adv7 /market setprice iron 40");
        // The expected figure is read from the market itself and formatted like pct() without its
        // sign and colour.
        String metals = String.format("%.1f%%", play.market().getSectorPercentChange("MTAL"));
        String reply = ask(play, "best sector");
        assertTrue(reply.startsWith("Best sector: Metals +" + metals + ". Worst: "), reply);
    }

    @Test
    void howAmIDoingSumsCashAndHoldings() {
        Play play = advisor("adv8", true).run("adv8 /market setprice iron 40");
        int cash = PlayerPortfolio.countEmeralds(play.player("adv8"));
        String reply = ask(play, "how am I doing");
        // cash + 200 relies on 5 iron shares at 40e; net worth prints with one decimal, hence
        // ".0e".
        assertTrue(reply.startsWith("Cash: " + cash + "e. Holdings: 200.0e. Net worth: " + (cash + 200) + ".0e."), reply);
    }

    @Test
    void anUnknownStockIsNotMadeUp() {
        // dogecoin is not in the catalogue, so classify takes the bare advice path and
        // wordAfterVerb supplies the name.
        String reply = ask(advisor("adv9", true), "should I sell dogecoin");
        assertTrue(reply.startsWith("Never heard of dogecoin, "), reply);
    }
}
