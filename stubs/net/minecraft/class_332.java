// Stand-in for the game's DrawContext (class_332): draws in GUI coordinates onto a java.awt
// image, scaled by the window's GUI scale.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_332 {
    private final Graphics2D graphics;

    public class_332(BufferedImage target, int scale) {
        this.graphics = target.createGraphics();
        graphics.scale(scale, scale);
        graphics.setFont(class_327.FONT);
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawHorizontalLine */
    public void method_25292(int x1, int x2, int y, int argb) {
        method_25294(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, argb);
    }

    /** drawVerticalLine */
    public void method_25301(int x, int y1, int y2, int argb) {
        method_25294(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), argb);
    }

    /** drawBorder */
    public void method_49601(int x, int y, int width, int height, int argb) {
        method_25294(x, y, x + width, y + 1, argb);
        method_25294(x, y + height - 1, x + width, y + height, argb);
        method_25294(x, y + 1, x + 1, y + height - 1, argb);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /** enableScissor */
    public void method_44379(int x1, int y1, int x2, int y2) {
        // The game stacks scissors, cutting each one to the one before, and disabling restores the
        // previous one; here each call replaces the clip and disabling clears it outright.
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /** disableScissor */
    public void method_44380() {
        graphics.setClip(null);
    }

    /** drawTextWithShadow */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int colour) {
        return drawPart(textRenderer, text, x, y, colour);
    }

    /** drawTextWithShadow: each part in its Formatting colour, or the colour given. */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int colour) {
        int[] at = {x};
        if (text instanceof class_5250 mutable) {
            mutable.visit((part, c) -> at[0] = drawPart(textRenderer, part, at[0], y, c), colour);
        } else {
            at[0] = drawPart(textRenderer, text.getString(), x, y, colour);
        }
        return at[0];
    }

    private int drawPart(class_327 textRenderer, String text, int x, int y, int colour) {
        int baseline = y + 7;
        graphics.setColor(new Color((colour & 0xFCFCFC) >> 2));
        graphics.drawString(text, x + 1, baseline + 1);
        graphics.setColor(new Color(colour & 0xFFFFFF));
        graphics.drawString(text, x, baseline);
        return x + textRenderer.method_1727(text);
    }

    /** drawTexture: a region of a registered texture, stretched to the given size. */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        class_1044 registered = class_310.method_1551().method_1531().method_4619(texture);
        // The game draws its missing-texture pattern for an identifier with no loaded texture;
        // this stub draws nothing.
        if (!(registered instanceof class_1043 backed) || backed.uploaded() == null) {
            return;
        }
        BufferedImage image = backed.uploaded();
        double sx = image.getWidth() / (double) textureWidth;
        double sy = image.getHeight() / (double) textureHeight;
        graphics.drawImage(image, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy),
                (int) ((u + regionWidth) * sx), (int) ((v + regionHeight) * sy), null);
    }
}
