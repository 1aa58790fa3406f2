// Stand-in for Minecraft's TextRenderer (intermediary class_327): the font that text is drawn in.
package net.minecraft;

import java.awt.Font;

public class class_327 {

    /** About the height of the game's 9 px line. */
    final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
}
