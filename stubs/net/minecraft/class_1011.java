// Stand-in for the game's NativeImage (class_1011): pixels in a java.awt image, colours given
// as 0xAABBGGRR as in the game, read and written as PNG through javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private BufferedImage image;

    /**
     * useStb is ignored and the pixels always start as zero; the game leaves them uncleared when
     * it is false.
     */
    public class_1011(int width, int height, boolean useStb) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    /** read */
    public static class_1011 method_4309(InputStream png) throws IOException {
        BufferedImage read = ImageIO.read(png);
        if (read == null) {
            throw new IOException("Bad PNG file");
        }
        BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.createGraphics().drawImage(read, 0, 0, null);
        return new class_1011(argb);
    }

    /** writeTo */
    public void method_4314(Path png) throws IOException {
        if (!ImageIO.write(image(), "png", png.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    /** setColor, from 0xAABBGGRR */
    public void method_4305(int x, int y, int abgr) {
        image().setRGB(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
    }

    /** getColor, as 0xAABBGGRR */
    public int method_4315(int x, int y) {
        int argb = image().getRGB(x, y);
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
    }

    /** Stand-in plumbing: the pixels. */
    public BufferedImage image() {
        if (image == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return image;
    }

    @Override
    public void close() {
        image = null;
    }
}
