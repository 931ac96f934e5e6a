// Stand-in for the game's TextRenderer (class_327): text measured in a plain 8 point AWT font.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class class_327 {
    /** Stand-in plumbing: the font DrawContext draws with. */
    public static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final FontMetrics METRICS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);

    /** getWidth */
    public int method_1727(String text) {
        return METRICS.stringWidth(text);
    }

    /** getWidth of a text */
    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    /** trimToWidth: the longest start of the text that fits. */
    public String method_27523(String text, int width) {
        int end = text.length();
        while (end > 0 && method_1727(text.substring(0, end)) > width) {
            end--;
        }
        return text.substring(0, end);
    }
}
