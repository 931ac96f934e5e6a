// Part of the host program: a plain terrain made from block coordinates, a few heights and block
// colours a dimension, standing in for the game's world generation.
package host;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

final class Terrain {
    private Terrain() {
    }

    /**
     * The height comes from a fixed formula of x and z, not from the game's seeded world
     * generation.
     */
    static int height(class_5321<class_1937> dimension, int x, int z) {
        double waves = Math.sin(x / 37.0) * 6 + Math.cos(z / 53.0) * 6 + Math.sin((x + z) / 91.0) * 10;
        return (dimension == class_1937.field_25180 ? 90 : 64) + (int) waves;
    }

    /** The map colour of the top block, 0xRRGGBB. */
    static int colour(class_5321<class_1937> dimension, int x, int z) {
        int height = height(dimension, x, z);
        if (dimension == class_1937.field_25180) {
            return height < 82 ? 0xFF5A00 : 0x700200;
        }
        if (dimension == class_1937.field_25181) {
            return 0xDBD3A0;
        }
        if (height < 58) {
            return 0x4040FF;
        }
        if (height < 61) {
            return 0xF7E9A3;
        }
        return height > 76 ? 0x707070 : 0x7FB238;
    }
}
