/*
 * Injects at the start of class_1297's method_22861. When the check in sptour$tourColor passes, it
 * stops the method there and returns TourHighlight.COLOR as the int result; otherwise the original
 * method runs unchanged.
 */
package ru.obdevel.sptour.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.obdevel.sptour.client.api.TourHighlight;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class EntityTeamColorMixin {

    @Inject(method = "method_22861", at = @At("HEAD"), cancellable = true)
    private void sptour$tourColor(CallbackInfoReturnable<Integer> cir) {
        // The cast through Object lets the mixin refer to the instance it is merged into.
        class_1297 self = (class_1297) (Object) this;
        // The && skips the TourHighlight lookup unless method_8608 returns true.
        if (self.method_73183().method_8608() && TourHighlight.isHighlighted(self.method_5667())) {
            // Setting the return value cancels the rest of the target.
            cir.setReturnValue(TourHighlight.COLOR);
        }
    }
}
