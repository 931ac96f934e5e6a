// Stand-in for the game's Formatting (class_124): the text colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1063(0x555555),
    field_1080(0xAAAAAA),
    field_1060(0x55FF55),
    field_1075(0x55FFFF),
    field_1061(0xFF5555),
    field_1065(0xFFAA00),
    field_1054(0xFFFF55);

    private final int colour;

    class_124(int colour) {
        this.colour = colour;
    }

    /** getColorValue: 0xRRGGBB. */
    public Integer method_532() {
        return colour;
    }
}
