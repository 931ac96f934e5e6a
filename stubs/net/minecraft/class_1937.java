// Stand-in for the game's World (class_1937): its dimension key and the chunks it has loaded.
// The game's World is a BlockView too.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1937 implements class_1922 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = new class_5321<>(class_2960.method_60655("minecraft", "overworld"));
    /** NETHER */
    public static final class_5321<class_1937> field_25180 = new class_5321<>(class_2960.method_60655("minecraft", "the_nether"));
    /** END */
    public static final class_5321<class_1937> field_25181 = new class_5321<>(class_2960.method_60655("minecraft", "the_end"));

    private final class_5321<class_1937> key;
    protected final Map<class_1923, class_2818> chunks = new ConcurrentHashMap<>();

    public class_1937(class_5321<class_1937> key) {
        this.key = key;
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return key;
    }

    /** getChunk */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        // A chunk not in the map gives null here; the game's World.getChunk(x, z) does not return
        // null.
        return chunks.get(new class_1923(chunkX, chunkZ));
    }

    /** isChunkLoaded */
    public boolean method_8393(int chunkX, int chunkZ) {
        return chunks.containsKey(new class_1923(chunkX, chunkZ));
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2818 chunk = method_8497(Math.floorDiv(pos.method_10263(), 16), Math.floorDiv(pos.method_10260(), 16));
        return chunk == null ? new class_2680(0) : chunk.method_8320(pos);
    }
}
