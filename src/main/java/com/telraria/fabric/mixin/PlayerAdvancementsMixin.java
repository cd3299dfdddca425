/*
 * Reports each advancement that a grant completes to SupplyTracker.onAdvancement. After every
 * method_12878 call on class_2985, it checks the returned flag and the progress from the shadowed
 * method_12882, then passes the shadowed field_13391 and the advancement's comp_1919() along.
 */
package com.telraria.fabric.mixin;

import com.telraria.market.SupplyTracker;

import net.minecraft.class_167;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2985.class)
public abstract class PlayerAdvancementsMixin {

    @Shadow private class_3222 field_13391;

    @Shadow public abstract class_167 method_12882(class_8779 advancement);

    /**
     * At RETURN, true means this call obtained the criterion, so a progress that is now done was
     * completed by this grant.
     */
    @Inject(method = "method_12878", at = @At("RETURN"))
    private void telraRia$onGrant(class_8779 advancement, String criterionName, CallbackInfoReturnable<Boolean> cir) {
        // Both checks are needed. A false result means this call obtained nothing new, and
        // unfinished progress means other criteria remain, so either way nothing is reported.
        if (cir.getReturnValueZ() && this.method_12882(advancement).method_740()) {
            SupplyTracker.onAdvancement(this.field_13391, advancement.comp_1919());
        }
    }
}
