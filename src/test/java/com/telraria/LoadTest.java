/*
 * Checks that starting the game registers the terminal block and its item under the same id,
 * registers the menu under MENU_ID, lists the item in the functional tab, and installs the /market
 * command, whose header in the prices output proves it ran.
 */
package com.telraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

class LoadTest {
    @Test
    void loaderRegistersBlockItemMenuAndCommands() {
        Play play = new Play().run("join ann", "op ann", "ann /market prices");
        class_2960 id = class_2960.method_60655("market_terminal", "market_terminal");
        assertEquals(TelraRiaCommon.MARKET_TERMINAL, class_7923.field_41175.method_63535(id));
        assertEquals(TelraRiaCommon.MARKET_TERMINAL_ITEM, class_7923.field_41178.method_63535(id));
        assertNotNull(class_7923.field_41187.method_63535(TelraRiaCommon.MENU_ID));
        assertTrue(play.game.functionalTab.contains(TelraRiaCommon.MARKET_TERMINAL_ITEM));
        assertTrue(play.said("ann").contains("═══ Market Terminal ═══"));
    }
}
