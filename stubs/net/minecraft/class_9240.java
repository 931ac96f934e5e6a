// Stand-in for the game's StorageKey (class_9240): names a region storage for its log lines.
package net.minecraft;

public record class_9240(String level, class_5321<class_1937> dimension, String type) {
}
