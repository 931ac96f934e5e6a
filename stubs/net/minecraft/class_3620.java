// Stand-in for the game's MapColor (class_3620).
package net.minecraft;

public class class_3620 {
    /** color: 0xRRGGBB */
    public final int field_16011;

    public class_3620(int colour) {
        this.field_16011 = colour;
    }
}
