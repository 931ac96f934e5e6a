// Stand-in for the game's ClickableWidget (class_339): a box with a message that takes left
// clicks while active.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    /** active */
    public boolean field_22763 = true;
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }

    /** Stand-in plumbing: the middle of the widget, where a test clicks. */
    public int centreX() {
        return x + width / 2;
    }

    public int centreY() {
        return y + height / 2;
    }

    protected abstract void onClick();

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (field_22763 && button == 0 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height) {
            // Unlike the game, no click sound plays here, and onClick takes no mouse position; the
            // game passes mouseX and mouseY to it.
            onClick();
            return true;
        }
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        context.method_25294(x, y, x + width, y + height, !field_22763 ? 0xFF2A2A2A : hovered ? 0xFF6A6A8A : 0xFF555555);
        context.method_49601(x, y, width, height, hovered && field_22763 ? 0xFFFFFFFF : 0xFF000000);
        class_327 text = new class_327();
        int textX = x + (width - text.method_27525(message)) / 2;
        context.method_27535(text, message, textX, y + (height - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }
}
