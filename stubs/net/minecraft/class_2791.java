// Stand-in for the game's Chunk (class_2791).
package net.minecraft;

public abstract class class_2791 implements class_1922 {
    private final class_1923 pos;

    protected class_2791(class_1923 pos) {
        this.pos = pos;
    }

    /** getPos */
    public class_1923 method_12004() {
        return pos;
    }

    /** sampleHeightmap: the y of the top block of a column. */
    public abstract int method_12005(class_2902.class_2903 type, int x, int z);
}
