// Stand-in for Minecraft's DrawContext (intermediary class_332): draws into the framebuffer image with Java 2D.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class class_332 {

    /** The GUI scale: one scaled pixel is this many framebuffer pixels. */
    private static final int GUI_SCALE = 2;

    private final Graphics2D graphics;
    private final int scaledWidth;
    private final class_4587 matrices = new class_4587();

    public class_332(class_276 framebuffer) {
        this.graphics = framebuffer.image().createGraphics();
        this.scaledWidth = framebuffer.image().getWidth() / GUI_SCALE;
    }

    /** getScaledWindowWidth(). */
    public int method_51421() {
        return scaledWidth;
    }

    /** getMatrices(). */
    public class_4587 method_51448() {
        return matrices;
    }

    /** fill(x1, y1, x2, y2, argb). */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        prepare(argb);
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawBorder(x, y, width, height, argb): a one pixel frame. */
    public void method_49601(int x, int y, int width, int height, int argb) {
        method_25294(x, y, x + width, y + 1, argb);
        method_25294(x, y + height - 1, x + width, y + height, argb);
        method_25294(x, y + 1, x + 1, y + height - 1, argb);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /** drawTextWithShadow(renderer, text, x, y, argb): the shadow is the colour at a quarter, one pixel down and right. */
    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int argb) {
        graphics.setFont(renderer.font);
        int baseline = y + graphics.getFontMetrics().getAscent() - 1;
        prepare((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
        graphics.drawString(text.getString(), x + 1, baseline + 1);
        prepare(argb);
        graphics.drawString(text.getString(), x, baseline);
        return x + graphics.getFontMetrics().stringWidth(text.getString());
    }

    /** drawTexture(id, x, y, u, v, width, height, textureWidth, textureHeight), faded by the shader colour's alpha. */
    public void method_25290(class_2960 id, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        class_1043 texture = class_310.method_1551().method_1531().get(id);
        if (texture == null) {
            return;
        }
        BufferedImage image = texture.image.image;
        prepare(0xFFFFFFFF);
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.clamp(RenderSystem.shaderAlpha(), 0f, 1f)));
        int sx = (int) (u * image.getWidth() / textureWidth);
        int sy = (int) (v * image.getHeight() / textureHeight);
        graphics.drawImage(image, x, y, x + width, y + height, sx, sy,
                sx + width * image.getWidth() / textureWidth, sy + height * image.getHeight() / textureHeight, null);
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    private void prepare(int argb) {
        AffineTransform transform = AffineTransform.getScaleInstance(GUI_SCALE, GUI_SCALE);
        transform.concatenate(matrices.peek());
        graphics.setTransform(transform);
        graphics.setColor(new Color(argb, true));
    }
}
