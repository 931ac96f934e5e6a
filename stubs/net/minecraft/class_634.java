// Stand-in for the game's ClientPlayNetworkHandler (class_634); the mod only receives it.
package net.minecraft;

public class class_634 {
}
