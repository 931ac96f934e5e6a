// Stand-in for the game's BlockState (class_2680): a block known by its map colour.
package net.minecraft;

public class class_2680 {
    private final int mapColour;

    public class_2680(int mapColour) {
        this.mapColour = mapColour;
    }

    /** getMapColor */
    public class_3620 method_26205(class_1922 world, class_2338 pos) {
        // Each call builds a new MapColor; the game returns shared constants.
        return new class_3620(mapColour);
    }
}
