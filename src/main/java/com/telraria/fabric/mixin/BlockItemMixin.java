/*
 * Reports a block placement to SupplyTracker.onBlockPlace after class_1747.method_7712 returns,
 * but only when its class_1269 result is non-null with method_23665 true, a player is present and
 * field_9236 is false.
 */
package com.telraria.fabric.mixin;

import com.telraria.market.SupplyTracker;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public abstract class BlockItemMixin {

    @Inject(method = "method_7712", at = @At("RETURN"))
    private void telraRia$onPlace(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        if (cir.getReturnValue() == null || !cir.getReturnValue().method_23665()) return;
        class_1657 player = context.method_8036();
        if (player == null || context.method_8045().field_9236) return;
        class_2338 pos = context.method_8037();
        // The state is looked up after method_7712 has finished, so it is whatever that call left
        // at pos.
        SupplyTracker.onBlockPlace(player, pos, context.method_8045().method_8320(pos));
    }
}
