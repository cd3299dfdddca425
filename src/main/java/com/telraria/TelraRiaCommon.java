/*
 * Builds the market terminal block, its item, the market menu type and the ids they use, all as
 * static fields. These objects are created when the class is first loaded, which init() triggers.
 * TelraRiaFabric then puts them into registries.
 */
package com.telraria;

import com.telraria.block.TelraRiaBlock;
import com.telraria.market.MarketMenu;
import com.telraria.platform.Services;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class TelraRiaCommon {
    /**
     * Namespace and path are both MOD_ID, so the block and its item share this single id.
     */
    public static final class_2960 TERMINAL_ID = class_2960.method_60655(Constants.MOD_ID, Constants.MOD_ID);
    public static final class_2960 MENU_ID = class_2960.method_60655(Constants.MOD_ID, "market_menu");

    /**
     * The key set here must equal the id used at registration in TelraRiaFabric, which is
     * also TERMINAL_ID.
     */
    public static final TelraRiaBlock MARKET_TERMINAL = new TelraRiaBlock(class_4970.class_2251.method_9637()
            .method_63500(class_5321.method_29179(class_7924.field_41254, TERMINAL_ID)));
    /**
     * The item wraps MARKET_TERMINAL and keys itself with TERMINAL_ID too, matching the item
     * registration in TelraRiaFabric.
     */
    public static final class_1747 MARKET_TERMINAL_ITEM = new class_1747(
            MARKET_TERMINAL,
            new class_1792.class_1793()
                    .method_63686(class_5321.method_29179(class_7924.field_41197, TERMINAL_ID))
                    .method_63685());

    /**
     * Obtained from the platform service instead of being built here.
     */
    public static final class_3917<MarketMenu> MARKET_MENU = Services.PLATFORM.createMarketMenuType();

    private TelraRiaCommon() {
    }

    /**
     * Has no body: calling it just loads the class, which builds every static field above.
     */
    public static void init() {
    }
}
