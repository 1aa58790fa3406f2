/*
 * Appends the pack opened by PackStore to the list that method_29211 of class_3283 returns, but
 * only for the manager instance returned by the client's method_1520. Each guard returns early and
 * leaves the original result untouched. This covers a missing client, another manager, no active
 * pack, and a failed open.
 */
package com.telnorex.client.mixin;

import com.telnorex.client.TelnorexClient;
import com.telnorex.client.PackStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_3262;
import net.minecraft.class_3283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects our pack into resource reloads.
 *
 * Hooks {@code ResourcePackManager.createResourcePacks()} and appends the
 * active pack to the returned list, but only for the client's own
 * resource pack manager.
 */
@Mixin(class_3283.class)
public abstract class ResourcePackManagerMixin {

    @Inject(method = "method_29211", at = @At("RETURN"), cancellable = true)
    private void cobbletwoclient$appendHiddenPack(CallbackInfoReturnable<List<class_3262>> cir) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        // This is a reference comparison, so any other class_3283 instance gets its list back
        // unchanged; the cast to Object lets the mixin's this be compared.
        if (client.method_1520() != (Object) this) return;

        PackStore store = PackStore.get();
        if (!store.hasActivePack()) return;

        class_3262 telnorexPack = store.openPack();
        if (telnorexPack == null) return;

        // The list is copied before adding, so the add does not depend on the returned list being
        // modifiable. An empty scan yields a list holding only this pack.
        List<class_3262> scanned = new ArrayList<>(cir.getReturnValue());
        scanned.add(telnorexPack);
        cir.setReturnValue(scanned);

        TelnorexClient.LOGGER.debug("[TelnorexClient] Injected the pack into a resource reload");
    }
}
