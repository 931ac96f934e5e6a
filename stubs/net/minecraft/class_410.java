// Stand-in for the game's ConfirmScreen (class_410): a title, a message and two buttons that
// answer the callback; Escape answers no.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    private final BooleanConsumer callback;
    private final class_2561 message;
    private final class_2561 yesText;
    private final class_2561 noText;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 2 + 30;
        // The game places the buttons below the wrapped message, clamped between height / 6 + 96
        // and height - 24; here they sit at a fixed height / 2 + 30.
        method_37063(class_4185.method_46430(yesText, b -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, b -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, y, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int y = field_22790 / 2 - 50;
        context.method_27535(field_22793, field_22785, (field_22789 - field_22793.method_27525(field_22785)) / 2, y, 0xFFFFFF);
        // The message is wrapped on words to the screen's width less a margin.
        StringBuilder line = new StringBuilder();
        for (String word : message.getString().split(" ")) {
            if (field_22793.method_1727(line + " " + word) > field_22789 - 40 && !line.isEmpty()) {
                y += 11;
                context.method_25303(field_22793, line.toString(), (field_22789 - field_22793.method_1727(line.toString())) / 2, y, 0xAAAAAA);
                line.setLength(0);
            }
            line.append(line.isEmpty() ? "" : " ").append(word);
        }
        context.method_25303(field_22793, line.toString(), (field_22789 - field_22793.method_1727(line.toString())) / 2, y + 11, 0xAAAAAA);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
