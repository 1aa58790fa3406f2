// Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d): the render state that draws read.
package com.mojang.blaze3d.systems;

public final class RenderSystem {

    private static volatile float shaderAlpha = 1f;

    private RenderSystem() {
    }

    /** Drawing into the framebuffer image always blends, so there is nothing to switch on. */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    /** The colour that textures are multiplied by; only its alpha, which fades them, is applied here. */
    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderAlpha = alpha;
    }

    public static float shaderAlpha() {
        return shaderAlpha;
    }
}
