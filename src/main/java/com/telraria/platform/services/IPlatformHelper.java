package com.telraria.platform.services;

import com.telraria.market.MarketMenu;

import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_3917;

/**
 * Platform-specific code implements this to supply the per-player NBT root and the MarketMenu
 * type.
 */
public interface IPlatformHelper {
    /**
     * Returns the persistent per-player NBT root for the given player.
     */
    class_2487 persistedRoot(class_1657 player);

    /**
     * Creates the menu type for MarketMenu.
     */
    class_3917<MarketMenu> createMarketMenuType();
}
