/*
 * Fabric implementation of the platform service. It keeps one class_2487 root per player in a
 * persistent attachment and builds the market menu type.
 */
package com.telraria.fabric;

import com.telraria.Constants;
import com.telraria.market.MarketMenu;
import com.telraria.platform.services.IPlatformHelper;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_7701;

public class FabricPlatformHelper implements IPlatformHelper {
    /**
     * Registered as MOD_ID:player_data. It is saved through codec field_25128 and copied over when
     * the player dies. It is created from the no-argument constructor on first access.
     */
    public static final AttachmentType<class_2487> PLAYER_DATA = AttachmentRegistry.create(
            class_2960.method_60655(Constants.MOD_ID, "player_data"),
            builder -> builder
                    .persistent(class_2487.field_25128)
                    .copyOnDeath()
                    .initializer(class_2487::new));

    @Override
    public class_2487 persistedRoot(class_1657 player) {
        // getAttachedOrCreate attaches a fresh root from the initializer if the player has none,
        // so callers always get a value.
        return ((AttachmentTarget) player).getAttachedOrCreate(PLAYER_DATA);
    }

    @Override
    public class_3917<MarketMenu> createMarketMenuType() {
        // MarketMenu::new is the factory, passed together with field_40183.
        return new class_3917<>(MarketMenu::new, class_7701.field_40183);
    }
}
