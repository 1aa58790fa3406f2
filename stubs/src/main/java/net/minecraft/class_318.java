// Stand-in for Minecraft's ScreenshotRecorder (intermediary class_318): saves the framebuffer as a PNG.
package net.minecraft;

import java.io.File;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public final class class_318 {

    private class_318() {
    }

    /** saveScreenshot(gameDir, fileName, framebuffer, messageReceiver): writes screenshots/fileName under gameDir. */
    public static void method_22690(File gameDir, String fileName, class_276 framebuffer, Consumer<class_2561> messageReceiver) {
        File file = new File(new File(gameDir, "screenshots"), fileName);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(framebuffer.image(), "png", file);
            messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (Exception e) {
            messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
