/*
 * Stores which chunks of one region are selected as 1024 bits, one per chunk, placed by
 * ChunkKey.indexInRegion.
 */
package xyz.melvator.regioncast.model;

import java.util.Arrays;

/**
 * A region's chunk selection as a 32×32 bitset.
 */

public final class ChunkMask {
    /**
     * 32×32 bits packed into 16 longs.
     */
    public static final int LONGS = RegionKey.CHUNKS * RegionKey.CHUNKS / 64;
    /**
     * Returned by bits() as-is, so caller edits change this mask.
     */
    private final long[] bits;

    public ChunkMask() {
        this(new long[LONGS]);
    }

    public ChunkMask(long[] bits) {
        // An array of exactly 16 longs is kept as given; any other length is copied, truncated or
        // zero-padded to 16.
        this.bits = bits.length == LONGS ? bits : Arrays.copyOf(bits, LONGS);
    }

    public long[] bits() {
        return bits;
    }

    public void set(ChunkKey chunk) {
        int index = chunk.indexInRegion();
        // index / 64 picks the word and index % 64 the bit, so index 70 is word 1, bit 6.
        bits[index / 64] |= 1L << index % 64;
    }

    public boolean get(ChunkKey chunk) {
        int index = chunk.indexInRegion();
        return (bits[index / 64] & 1L << index % 64) != 0;
    }

    public boolean isEmpty() {
        for (long word : bits) {
            if (word != 0) {
                return false;
            }
        }
        return true;
    }

    public int count() {
        int total = 0;
        for (long word : bits) {
            total += Long.bitCount(word);
        }
        return total;
    }
}
