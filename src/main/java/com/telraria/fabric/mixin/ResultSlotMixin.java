/*
 * Before class_1734.method_7669 runs, calls SupplyTracker.onItemCrafted with the shadowed
 * field_7868 and the incoming stack whenever field_7869 is positive; field_7869 is only read here,
 * never changed.
 */
package com.telraria.fabric.mixin;

import com.telraria.market.SupplyTracker;

import net.minecraft.class_1657;
import net.minecraft.class_1734;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1734.class)
public abstract class ResultSlotMixin {

    @Shadow @Final private class_1657 field_7868;
    @Shadow private int field_7869;

    /**
     * At HEAD, field_7869 still holds its value from before method_7669 runs.
     */
    @Inject(method = "method_7669", at = @At("HEAD"))
    private void telraRia$onCraft(class_1799 stack, CallbackInfo ci) {
        // A zero or negative field_7869 skips reporting, so a call with nothing pending records
        // nothing.
        if (this.field_7869 > 0) {
            SupplyTracker.onItemCrafted(this.field_7868, stack);
        }
    }
}
