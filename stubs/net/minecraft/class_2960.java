// Stand-in for the game's Identifier (class_2960): namespace:path.
package net.minecraft;

public record class_2960(String namespace, String path) {
    /** of */
    public static class_2960 method_60655(String namespace, String path) {
        if (!path.matches("[a-z0-9/._-]*") || !namespace.matches("[a-z0-9._-]*")) {
            // The game throws InvalidIdentifierException instead, which is not an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
