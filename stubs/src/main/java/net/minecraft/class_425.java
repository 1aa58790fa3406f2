// Stand-in for Minecraft's SplashOverlay (intermediary class_425): the loading overlay shown while resources load at start.
package net.minecraft;

public class class_425 {

    private final long shownAt = System.currentTimeMillis();
    private final long durationMillis;

    public class_425(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    /** Whether the overlay has been shown for its whole duration. */
    public boolean finished() {
        return System.currentTimeMillis() - shownAt >= durationMillis;
    }

    /** render(context, mouseX, mouseY, delta): the red background and the loading bar. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int width = context.method_51421();
        context.method_25294(0, 0, width, 1000, 0xFFEF323D);
        float progress = Math.min(1f, (System.currentTimeMillis() - shownAt) / (float) durationMillis);
        context.method_49601(width / 4, 180, width / 2, 10, 0xFFFFFFFF);
        context.method_25294(width / 4 + 2, 182, width / 4 + 2 + (int) ((width / 2 - 4) * progress), 188, 0xFFFFFFFF);
    }
}
