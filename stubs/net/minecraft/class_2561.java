// Stand-in for the game's Text (class_2561): literal text only.
package net.minecraft;

public interface class_2561 {
    /** literal */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    String getString();
}
