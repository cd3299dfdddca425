package com.telraria.fabric.mixin;

import com.telraria.market.SupplyTracker;

import net.minecraft.class_1297;
import net.minecraft.class_1536;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1536.class)
public abstract class FishingHookMixin {

    @Shadow private int field_7173;
    @Shadow private class_1297 field_7165;

    @Shadow public abstract class_1657 method_6947();

    /**
     * Runs at HEAD so field_7165 and field_7173 are read before the body of method_6957 acts on them.
     */
    @Inject(method = "method_6957", at = @At("HEAD"))
    private void telraRia$onRetrieve(class_1799 stack, CallbackInfoReturnable<Integer> cir) {
        // The cast goes through Object because the mixin class is not a class_1536 at compile
        // time.
        class_1536 self = (class_1536)(Object)this;
        if (self.method_37908().field_9236) return;
        // This makes one call per qualifying method_6957. It fires only with no field_7165 and a
        // positive field_7173, and no item count is passed.
        if (this.field_7165 == null && this.field_7173 > 0) {
            class_1657 player = this.method_6947();
            if (player != null) SupplyTracker.onItemFished(player);
        }
    }
}
