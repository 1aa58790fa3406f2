// Stand-in for Minecraft's MinecraftClient (intermediary class_310): loads resources, runs the game loop and draws
// the loading overlay, then the title screen, into a framebuffer image. It never loads a world.
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {

    /** How long the loading overlay stays at start. */
    private static final long SPLASH_MILLIS = 3_000L;
    private static final long FRAME_MILLIS = 50L;

    private static volatile class_310 instance;

    /** The world, {@code null} while none is loaded; this stand-in never loads one. */
    public volatile Object field_1687;

    /** The game folder. */
    public final File field_1697;

    /** The text renderer. */
    public final class_327 field_1772 = new class_327();

    private final class_3283 resourcePackManager = new class_3283();
    private final class_1060 textureManager = new class_1060();
    private final class_276 framebuffer = new class_276(854, 480);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile List<class_3262> loadedPacks = List.of();
    private volatile class_425 overlay;
    private volatile class_437 screen;
    private volatile boolean running = true;

    public class_310(File gameDir) {
        this.field_1697 = gameDir;
        instance = this;
    }

    /** getInstance(). */
    public static class_310 method_1551() {
        return instance;
    }

    /** Runs the task on the game loop's thread, before the next frame that starts after this call. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** reloadResources(): loads the packs that the resource pack manager lists. */
    public void method_1521() {
        loadedPacks = List.copyOf(resourcePackManager.method_29211());
        System.out.println("[Minecraft] Resource reload: " + loadedPacks.size() + " pack(s)");
        for (class_3262 pack : loadedPacks) {
            System.out.println("[Minecraft]   loaded pack " + pack);
        }
    }

    /** getFramebuffer(). */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getResourcePackManager(). */
    public class_3283 method_1520() {
        return resourcePackManager;
    }

    /** getTextureManager(). */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** The packs of the last load or reload. */
    public List<class_3262> loadedPacks() {
        return loadedPacks;
    }

    /** The loading overlay while it is shown, else {@code null}. */
    public class_425 overlay() {
        return overlay;
    }

    /**
     * The game loop: loads resources under the loading overlay, then shows the title screen, and
     * draws about 20 frames a second until {@link #stop} is called.
     */
    public void run() throws InterruptedException {
        overlay = new class_425(SPLASH_MILLIS);
        method_1521();
        while (running) {
            // Only the tasks queued before this frame: one queued by a task, or meanwhile, waits for the next.
            for (int pending = tasks.size(); pending > 0; pending--) {
                tasks.poll().run();
            }
            if (overlay != null && overlay.finished()) {
                overlay = null;
                screen = new class_437(class_2561.method_43470("Title screen"));
            }
            render();
            Thread.sleep(FRAME_MILLIS);
        }
    }

    public void stop() {
        running = false;
    }

    private void render() {
        class_332 context = new class_332(framebuffer);
        if (overlay != null) {
            overlay.method_25394(context, 0, 0, 0f);
        } else {
            screen.method_25394(context, 0, 0, 0f);
        }
    }
}
