/*
 * Sends payloads from the host's client, as the market screen would, and watches the player's chat
 * and the screen's advisor log for the server's answers. One test pins the throttle: one packet
 * per two ticks, shared across all payload types, and handled only while the market menu is open.
 * The other walks the advisor's rules: a stock must be held, fifteen answers are free, the 16th
 * brings a warning, then each answer costs 100 emeralds and is refused under 100, and a new day
 * resets the count.
 */
package com.telraria.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telraria.Play;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2817;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

import org.junit.jupiter.api.Test;

class HandlerRulesTest {
    /** Sends a payload from the host's client, as the market screen does. */
    private static void send(Play play, class_8710 payload) {
        play.game.client.method_1562().method_52787(new class_2817(payload));
    }

    /**
     * Counts the chat lines that contain the text, so repeated answers are counted separately.
     */
    private static long count(Play play, String name, String text) {
        return play.said(name).stream().filter(m -> m.contains(text)).count();
    }

    @Test
    void throttleAllowsOnePacketPerTwoTicksAcrossTypesAndOnlyWithMenuOpen() {
        Play play = new Play().trader("hrA", 10, 0).run("hrA use 0 64 0");
        class_8710 savings = new TelraRiaHandler.SavingsPacket(99, 1); // answers "Invalid action."
        class_8710 unequip = new TelraRiaHandler.ShopPurchasePacket("unequip", ""); // answers "Tag unequipped."

        send(play, savings);                       // t: accepted
        send(play, unequip);                       // t: another type, dropped
        play.run("tick");
        send(play, savings);                       // t+1: dropped
        // Only the first savings answer reached chat; both later sends were dropped.
        assertEquals(1, count(play, "hrA", "Invalid action."));
        assertEquals(0, count(play, "hrA", "Tag unequipped."));
        play.run("tick");
        send(play, unequip);                       // t+2: accepted, the drop at t+1 didn't move the tick
        assertEquals(1, count(play, "hrA", "Tag unequipped."));

        // Closing and waiting two ticks reaches t+4, when the throttle would otherwise accept.
        play.run("hrA close", "tick 2");
        int said = play.said("hrA").size();
        for (class_8710 any : List.of(savings, unequip, new TelraRiaHandler.DividendCollectPacket(),
                new TelraRiaHandler.MarketTradePacket("iron", 10, true), new TelraRiaHandler.InvestPacket("iron", 1),
                new TelraRiaHandler.MoneyManPacket("hot stocks?"))) {
            send(play, any);                       // t+4 without the menu: never handled
        }
        // Not one chat line is added for any payload type while the menu is closed.
        assertEquals(said, play.said("hrA").size());
        play.run("hrA use 0 64 0");
        send(play, savings);                       // t+4 with the menu: accepted, no closed send stored a tick
        assertEquals(2, count(play, "hrA", "Invalid action."));
    }

    @SuppressWarnings("unchecked")
    private static List<String> moneyManChat(Play play) throws ReflectiveOperationException {
        Field chat = MarketScreen.class.getDeclaredField("moneyManChat");
        chat.setAccessible(true);
        return (List<String>) chat.get(play.game.client.field_1755);
    }

    /**
     * Waits 2 ticks first so the throttle lets the question through, then returns the one line the
     * answer added.
     */
    private static String ask(Play play) throws ReflectiveOperationException {
        play.run("tick 2");
        int before = moneyManChat(play).size();
        send(play, new TelraRiaHandler.MoneyManPacket("how is iron"));
        List<String> chat = moneyManChat(play);
        assertEquals(before + 1, chat.size(), "one reply per question");
        return chat.get(chat.size() - 1);
    }

    /**
     * Read from the player's persisted data, with 0 when the key is missing.
     */
    private static int moneyManCount(class_3222 player) {
        return PlayerPortfolio.persistedRoot(player).method_68083("MoneyManCount", 0);
    }

    @Test
    void moneyManGivesFifteenFreeThenWarnsThenChargesOrRefusesAndResetsDaily() throws ReflectiveOperationException {
        Play play = new Play().trader("hrB", 300, 20).run("hrB use 20 64 0");
        class_3222 p = play.player("hrB");

        assertTrue(ask(play).contains("own at least one stock"));
        // Refused questions are not counted.
        assertEquals(0, moneyManCount(p));

        play.run("hrB /market give hrB iron 1");
        int emeralds = PlayerPortfolio.countEmeralds(p);
        for (int i = 1; i <= 15; i++) {
            String reply = ask(play);
            assertTrue(reply.contains("momentum"), reply);             // the answer about iron
            assertEquals(i, moneyManCount(p));
        }
        // The fifteen free answers leave the emerald count unchanged.
        assertEquals(emeralds, PlayerPortfolio.countEmeralds(p));

        assertTrue(ask(play).contains("used up your 15 free consultations"));
        assertEquals(emeralds, PlayerPortfolio.countEmeralds(p));
        // The 16th question gets only the warning and is not charged, but it is counted.
        assertEquals(16, moneyManCount(p));

        String paid = ask(play);
        assertTrue(paid.contains("momentum"), paid);
        // The 17th question is answered and charged 100.
        assertEquals(emeralds - 100, PlayerPortfolio.countEmeralds(p));
        assertEquals(17, moneyManCount(p));

        // Down to 99 emeralds: refused, nothing taken, nothing counted.
        for (int i = 0; i < p.method_31548().method_5439(); i++) p.method_31548().method_5447(i, class_1799.field_8037);
        // Every slot was emptied first, so 64 + 35 leaves 99 emeralds, one short of the fee.
        p.method_31548().method_7394(new class_1799(class_1802.field_8687, 64));
        p.method_31548().method_7394(new class_1799(class_1802.field_8687, 35));
        assertTrue(ask(play).contains("That'll be 100e"));
        assertEquals(99, PlayerPortfolio.countEmeralds(p));
        assertEquals(17, moneyManCount(p));

        // A new day (time of day / 24000) gives free answers again.
        play.game.server.method_30002().setTimeOfDay(play.game.server.method_30002().method_8532() + 24000);
        String fresh = ask(play);
        assertTrue(fresh.contains("momentum"), fresh);
        assertEquals(99, PlayerPortfolio.countEmeralds(p));
        // The count restarts at 1 for the first question of the new day, and the answer is free.
        assertEquals(1, moneyManCount(p));
    }
}
