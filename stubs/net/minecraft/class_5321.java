// Stand-in for the game's RegistryKey (class_5321): a key naming a registry entry.
package net.minecraft;

/**
 * No registry is held, unlike the game's key.
 */
public record class_5321<T>(class_2960 value) {
    /** getValue */
    public class_2960 method_29177() {
        return value;
    }
}
