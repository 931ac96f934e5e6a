// Stand-in for the game's ValueFirstEncoder (class_9143).
package net.minecraft;

@FunctionalInterface
public interface class_9143<B, T> {
    void encode(T value, B buf);
}
