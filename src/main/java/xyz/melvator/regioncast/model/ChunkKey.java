package xyz.melvator.regioncast.model;

/**
 * The chunk-sized (16×16 blocks) selection unit, nested in a {@link RegionKey}.
 */

public record ChunkKey(Dim dim, int x, int z) {
    public static final int BLOCKS = 16;

    /**
     * floorDiv keeps negative blocks in the right chunk: block -1 is chunk -1, block -17 is chunk
     * -2.
     */
    public static ChunkKey ofBlock(Dim dim, int blockX, int blockZ) {
        return new ChunkKey(dim, Math.floorDiv(blockX, BLOCKS), Math.floorDiv(blockZ, BLOCKS));
    }

    public RegionKey region() {
        return RegionKey.ofChunk(dim, x, z);
    }

    /**
     * This chunk's position within its containing region, 0..RegionKey.CHUNKS-1 per axis.
     */
    public int localX() {
        // floorMod keeps the result in 0..31 for negative chunks: chunk -1 is local 31.
        return Math.floorMod(x, RegionKey.CHUNKS);
    }

    public int localZ() {
        return Math.floorMod(z, RegionKey.CHUNKS);
    }

    /**
     * Index within the region's 32×32 chunk grid, row by row.
     */
    public int indexInRegion() {
        // E.g. local (3, 2) is index 2 × 32 + 3 = 67; range is 0..1023.
        return localZ() * RegionKey.CHUNKS + localX();
    }

    /**
     * The chunk at {@code index} in {@code region}; the inverse of {@link #indexInRegion}.
     */
    public static ChunkKey ofIndex(RegionKey region, int index) {
        // Expects index in 0..1023; index 67 in region (-1, 0) gives chunk (-29, 2).
        return new ChunkKey(region.dim(), region.x() * RegionKey.CHUNKS + index % RegionKey.CHUNKS, region.z() * RegionKey.CHUNKS + index / RegionKey.CHUNKS);
    }

    public int minBlockX() {
        return x * BLOCKS;
    }

    public int minBlockZ() {
        return z * BLOCKS;
    }

    public int maxBlockX() {
        return minBlockX() + BLOCKS - 1;
    }

    public int maxBlockZ() {
        return minBlockZ() + BLOCKS - 1;
    }

    @Override
    public String toString() {
        return dim.name().toLowerCase() + " chunk " + x + " " + z;
    }
}
