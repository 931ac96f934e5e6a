// Stand-in for the game's WorldChunk (class_2818): terrain from two functions of the block
// column, its height and its block's map colour.
package net.minecraft;

import java.util.function.IntBinaryOperator;

public class class_2818 extends class_2791 {
    private final IntBinaryOperator height;
    private final IntBinaryOperator colour;

    public class_2818(class_1923 pos, IntBinaryOperator height, IntBinaryOperator colour) {
        super(pos);
        this.height = height;
        this.colour = colour;
    }

    @Override
    public int method_12005(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored here; the game reads the named heightmap.
        return height.applyAsInt(x, z);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int top = height.applyAsInt(pos.method_10263(), pos.method_10260());
        return new class_2680(pos.method_10264() > top ? 0 : colour.applyAsInt(pos.method_10263(), pos.method_10260()));
    }
}
