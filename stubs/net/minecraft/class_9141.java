// Stand-in for the game's PacketDecoder (class_9141).
package net.minecraft;

@FunctionalInterface
public interface class_9141<B, T> {
    T decode(B buf);
}
