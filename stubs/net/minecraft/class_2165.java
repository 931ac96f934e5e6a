// Stand-in for the game's CommandOutput (class_2165).
package net.minecraft;

public interface class_2165 {
    /** sendMessage */
    void method_43496(class_2561 message);
}
