/*
 * Injects at the start of class_310's method_27022. It makes the method return true for any entity
 * whose method_5667 value TourHighlight reports as highlighted; for every other entity the
 * original method decides.
 */
package ru.obdevel.sptour.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.obdevel.sptour.client.api.TourHighlight;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftGlowMixin {

    @Inject(method = "method_27022", at = @At("HEAD"), cancellable = true)
    private void sptour$highlightTourPlayers(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        if (TourHighlight.isHighlighted(entity.method_5667())) {
            // Only true is forced here; when the lookup fails, the callback stays uncancelled and
            // the target's own result applies.
            cir.setReturnValue(true);
        }
    }
}
