// Stand-in for the game's ClientWorld (class_638): loads the chunks around the player from a
// plain terrain the host makes, firing CHUNK_LOAD for each.
package net.minecraft;

import java.util.function.IntBinaryOperator;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;

public class class_638 extends class_1937 {
    private final IntBinaryOperator height;
    private final IntBinaryOperator colour;

    public class_638(class_5321<class_1937> key, IntBinaryOperator height, IntBinaryOperator colour) {
        super(key);
        this.height = height;
        this.colour = colour;
    }

    /** Stand-in plumbing: loads every chunk within {@code radius} of a chunk not loaded yet. */
    public void loadAround(int chunkX, int chunkZ, int radius) {
        for (int x = chunkX - radius; x <= chunkX + radius; x++) {
            for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                class_1923 pos = new class_1923(x, z);
                if (!chunks.containsKey(pos)) {
                    class_2818 chunk = new class_2818(pos, height, colour);
                    chunks.put(pos, chunk);
                    ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk);
                }
            }
        }
    }
}
