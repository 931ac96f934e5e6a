// Stand-in for the game's CommandRegistryAccess (class_7157); the mod only passes it on.
package net.minecraft;

public interface class_7157 {
}
