// Stand-in for the game's NativeImageBackedTexture (class_1043): what upload last copied out of
// the image is what gets drawn, as on the graphics card.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1043 extends class_1044 {
    private final class_1011 image;
    private BufferedImage uploaded;

    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    /** upload */
    public void method_4524() {
        BufferedImage source = image.image();
        uploaded = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        uploaded.setData(source.getData());
    }

    /** getImage */
    public class_1011 method_4525() {
        return image;
    }

    /** Stand-in plumbing: the pixels as last uploaded, null once closed. */
    public BufferedImage uploaded() {
        return uploaded;
    }

    @Override
    public void close() {
        image.close();
        uploaded = null;
    }
}
