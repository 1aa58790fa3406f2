package com.telnorex.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * HUD overlay showing the state and progress of the Telnorex pack download.
 */
public final class ProgressOverlay {

    private ProgressOverlay() {
    }

    /** Texture id of the icon, loaded from the mod jar at {@link #ICON_CLASSPATH}. */
    private static final class_2960 ICON = class_2960.method_60655("cobbletwoclient", "runtime/icon");
    private static final String ICON_CLASSPATH = "/assets/cobbletwoclient/textures/gui/icon.png";
    private static final int ICON_TEXTURE_SIZE = 64;
    private static final int ICON_DRAW_SIZE = 32;

    /**
     * Tried once, on the frame the overlay first has a texture manager to load it into. A failure is logged a single time and
     * never retried, a broken icon must neither stall the overlay nor flood the log every frame.
     */
    private static boolean iconRegistered;
    private static boolean iconFailed;

    private static final int MARGIN = 8;
    private static final int PADDING = 7;
    private static final int BAR_WIDTH = 160;
    private static final int BAR_HEIGHT = 7;

    /**
     * 7 + 32 + 7 + 160 + 7 = 213 px wide.
     */
    private static final int PANEL_WIDTH = PADDING + ICON_DRAW_SIZE + PADDING + BAR_WIDTH + PADDING;
    /**
     * The text column is 9 + 1 + 9 + 2 + 7 = 28, less than the icon's 32, so the panel is 7 + 32 +
     * 7 = 46 px tall.
     */
    private static final int PANEL_HEIGHT = PADDING + Math.max(ICON_DRAW_SIZE, 9 + 1 + 9 + 2 + BAR_HEIGHT) + PADDING;

    // Telnorex palette, the whole overlay fades through DownloadProgress.opacity.
    private static final int COLOR_PANEL = 0xCC120A1B;        // translucent dark panel
    private static final int COLOR_BORDER = 0xFF8B5CB8;       // purple border
    private static final int COLOR_TRACK = 0xFF241633;        // dark track
    private static final int COLOR_FILL = 0xFFB07FD9;         // light purple fill
    private static final int COLOR_FILL_DONE = 0xFF7FD98F;    // green when done
    private static final int COLOR_TITLE = 0xFFFFFFFF;        // white title
    private static final int COLOR_DETAIL = 0xFFB9A8CC;       // muted detail lavender

    public static void render(final class_332 context, final class_327 textRenderer) {
        final float opacity = DownloadProgress.opacity();
        // A hidden overlay also skips DebugCapture below.
        if (opacity <= 0f) {
            return;
        }
        final DownloadProgress.Phase phase = DownloadProgress.phase();

        // Anchored to the top right corner, 8 px in from both edges.
        final int x = context.method_51421() - PANEL_WIDTH - MARGIN;
        final int y = MARGIN;

        context.method_25294(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, fade(COLOR_PANEL, opacity));
        context.method_49601(x, y, PANEL_WIDTH, PANEL_HEIGHT, fade(COLOR_BORDER, opacity));

        // Icon on the left, title, bar and detail in a column to its right.
        drawIcon(context, x + PADDING, y + PADDING, opacity);

        final int textX = x + PADDING + ICON_DRAW_SIZE + PADDING;
        context.method_27535(textRenderer, class_2561.method_43470(title(phase)), textX, y + PADDING + 2, fade(COLOR_TITLE, opacity));

        // The bar spans 17 to 24 px below the padding, and the detail text starts at 27.
        drawBar(context, textX, y + PADDING + 17, phase, opacity);

        final String detail = detail(phase);
        if (!detail.isEmpty()) {
            drawSmallText(context, textRenderer, detail, textX, y + PADDING + 27, fade(COLOR_DETAIL, opacity));
        }

        DebugCapture.maybeCapture(phase);
    }

    private static String title(final DownloadProgress.Phase phase) {
        return switch (phase) {
            case CHECKING -> "Checking resources..";
            case DOWNLOADING -> "Downloading resources..";
            case VERIFYING -> "Verifying resources..";
            case DONE -> "Resources ready";
            case IDLE -> "";
        };
    }

    private static String detail(final DownloadProgress.Phase phase) {
        if (phase == DownloadProgress.Phase.DONE) {
            final long total = DownloadProgress.total();
            return total > 0 ? megabytes(total) + " MB ready" : "up to date";
        }
        if (phase != DownloadProgress.Phase.DOWNLOADING) {
            return "";
        }
        final long total = DownloadProgress.total();
        // Clamped to the total when it is known, so the text never runs past it.
        final long received = total > 0 ? Math.min(DownloadProgress.received(), total) : DownloadProgress.received();
        if (total <= 0) {
            return megabytes(received) + " MB";
        }
        // Truncated, so 0.996 shows 99% and 100% appears only at a full fraction.
        final int percent = (int) (DownloadProgress.fraction() * 100f);
        return String.format(Locale.ROOT, "%s / %s MB   %d%%", megabytes(received), megabytes(total), percent);
    }

    private static String megabytes(final long bytes) {
        // Divides by 1048576, so 5242880 bytes gives "5.0". Locale.ROOT keeps the decimal point a
        // dot in every locale.
        return String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0));
    }

    private static void drawBar(final class_332 context, final int x, final int y, final DownloadProgress.Phase phase, final float opacity) {
        context.method_25294(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, fade(COLOR_TRACK, opacity));

        final int colour = phase == DownloadProgress.Phase.DONE ? COLOR_FILL_DONE : COLOR_FILL;
        final float fraction = DownloadProgress.fraction();
        // A negative fraction means the total is unknown.
        if (fraction < 0f) {
            // Unknown progress: bouncing block.
            final int blockWidth = 40;
            final int travel = BAR_WIDTH - blockWidth;
            final long cycle = 1600L;
            // t runs from 0 to 1 over 1.6 s, and eased rises then falls. At 400 ms t is 0.25,
            // eased is 0.5, and the offset is 60 of the 120 px travel.
            final float t = (System.currentTimeMillis() % cycle) / (float) cycle;
            final float eased = t < 0.5f ? t * 2f : (1f - t) * 2f;
            final int offset = (int) (travel * eased);
            context.method_25294(x + offset, y, x + offset + blockWidth, y + BAR_HEIGHT, fade(colour, opacity));
            return;
        }
        // For example, a fraction of 0.5 fills 80 of the 160 px.
        final int filled = (int) (BAR_WIDTH * fraction);
        if (filled > 0) {
            context.method_25294(x, y, x + filled, y + BAR_HEIGHT, fade(colour, opacity));
        }
    }

    /**
     * Registers the icon texture the first time the overlay is drawn with a client around it, and tells whether the icon is available.
     */
    private static boolean ensureIcon() {
        if (iconRegistered) {
            return true;
        }
        if (iconFailed) {
            return false;
        }
        final class_310 client = class_310.method_1551();
        if (client == null) {
            // Too early, the HUD can run before the client object is fully up.
            return false;
        }
        try (final InputStream in = ProgressOverlay.class.getResourceAsStream(ICON_CLASSPATH)) {
            if (in == null) {
                // Turns a missing resource into an exception so it takes the same single-failure
                // path as a bad image.
                throw new IOException("icon missing from the mod jar at " + ICON_CLASSPATH);
            }
            final class_1011 image = class_1011.method_4309(in);
            client.method_1531().method_4616(ICON, new class_1043(image));
            iconRegistered = true;
            return true;
        } catch (final Exception e) {
            TelnorexClient.LOGGER.warn("[TelnorexClient] Could not load the overlay icon, drawing without it", e);
            iconFailed = true;
            return false;
        }
    }

    /**
     * Draws the mod icon: the 64 px texture scaled to 32 px, faded by {@code opacity}.
     */
    private static void drawIcon(final class_332 context, final int x, final int y, final float opacity) {
        if (!ensureIcon()) {
            return;
        }
        final class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(x, y, 0);
        // 32 / 64 = 0.5, so the 64 px texture is drawn at 32 px.
        matrices.method_22905(ICON_DRAW_SIZE / (float) ICON_TEXTURE_SIZE, ICON_DRAW_SIZE / (float) ICON_TEXTURE_SIZE, 1f);
        RenderSystem.enableBlend();
        // The shader color fades the icon, and it must be reset to opaque afterwards or every
        // later draw is faded too.
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        context.method_25290(ICON, 0, 0, 0f, 0f, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        // Pops the push above, so the translate and scale do not leak into later drawing.
        matrices.method_22909();
    }

    /** Draws detail text smaller than normal, via a scaled matrix transform. */
    private static void drawSmallText(final class_332 context, final class_327 textRenderer, final String text, final int x, final int y, final int colour) {
        final class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(x, y, 0);
        // Translated before scaling, so x and y stay in unscaled screen pixels.
        matrices.method_22905(0.75f, 0.75f, 1f);
        context.method_27535(textRenderer, class_2561.method_43470(text), 0, 0, colour);
        matrices.method_22909();
    }

    private static int fade(final int argb, final float opacity) {
        // Scales only the alpha byte and keeps the RGB. 0xCC (204) at opacity 0.5 gives 102
        // (0x66).
        final int alpha = (int) (((argb >>> 24) & 0xFF) * Math.clamp(opacity, 0f, 1f));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }
}
