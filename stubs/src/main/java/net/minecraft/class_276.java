// Stand-in for Minecraft's Framebuffer (intermediary class_276): here an image that each frame is drawn into.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_276 {

    private final BufferedImage image;

    public class_276(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage image() {
        return image;
    }
}
