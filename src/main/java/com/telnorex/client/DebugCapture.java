package com.telnorex.client;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_318;

/**
 * Debug-only screenshot helper for checking the overlay layout.
 *
 * <p>Only active when started with {@code -Dcobbletwoclient.debugShot=true}. Takes at most six
 * shots, at least a second apart, saved through the game's screenshot code.
 */
public final class DebugCapture {

    private static final boolean ENABLED = Boolean.getBoolean("cobbletwoclient.debugShot");

    private static long lastShot = 0;
    private static int taken = 0;

    private DebugCapture() {}

    public static void maybeCapture(DownloadProgress.Phase phase) {
        if (!ENABLED || taken >= 6) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastShot < 1000L) {
            return;
        }
        var client = class_310.method_1551();
        if (client == null || client.method_1522() == null) {
            return;
        }
        lastShot = now;
        taken++;
        String name = "overlay-" + phase.name().toLowerCase(Locale.ROOT) + "-" + taken + ".png";
        class_318.method_22690(client.field_1697, name, client.method_1522(), component -> TelnorexClient.LOGGER.info("[TelnorexClient] debug shot: {}", name));
    }
}
