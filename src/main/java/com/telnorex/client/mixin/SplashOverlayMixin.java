/*
 * After each class_425 render call returns, this draws ProgressOverlay with the client's
 * field_1772, so the overlay stays visible above the loading overlay.
 */
package com.telnorex.client.mixin;

import com.telnorex.client.ProgressOverlay;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the progress overlay on top of the loading overlay.
 */
@Mixin(class_425.class)
public abstract class SplashOverlayMixin {

    @Inject(method = "method_25394", at = @At("RETURN"))
    private void cobbletwoclient$drawProgress(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Drawing is skipped until both the client and field_1772 exist, since
        // ProgressOverlay.render takes field_1772 as an argument.
        if (client == null || client.field_1772 == null) return;
        ProgressOverlay.render(context, client.field_1772);
    }
}
