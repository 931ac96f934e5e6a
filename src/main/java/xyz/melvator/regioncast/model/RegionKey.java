package xyz.melvator.regioncast.model;

/**
 * A 32×32-chunk region in a dimension — each region is one set of Anvil files: region/*.mca, poi/*.mca, entities/*.mca.
 */

public record RegionKey(Dim dim, int x, int z) {
    /**
     * One region covers 32×32 chunks.
     */
    public static final int CHUNKS = 32;

    /**
     * In blocks, a region edge is 512.
     */
    public static final int BLOCKS = CHUNKS * ChunkKey.BLOCKS;

    /**
     * floorDiv puts block -1 in region -1 and block -512 in region -1, block -513 in region -2.
     */
    public static RegionKey ofBlock(Dim dim, int blockX, int blockZ) {
        return new RegionKey(dim, Math.floorDiv(blockX, BLOCKS), Math.floorDiv(blockZ, BLOCKS));
    }

    public static RegionKey ofChunk(Dim dim, int chunkX, int chunkZ) {
        return new RegionKey(dim, Math.floorDiv(chunkX, CHUNKS), Math.floorDiv(chunkZ, CHUNKS));
    }

    public String fileName() {
        return "r." + x + "." + z + ".mca";
    }

    /**
     * Parses an "r.X.Z.mca" file name; null if the name is not a region file.
     */
    public static RegionKey parse(Dim dim, String fileName) {
        if (fileName.length() < 6 || !fileName.startsWith("r.") || !fileName.endsWith(".mca")) {
            return null;
        }
        // Strips "r." and ".mca"; "r.-3.4.mca" leaves "-3.4".
        String middle = fileName.substring(2, fileName.length() - 4);
        int dot = middle.indexOf('.');
        // Rejects a missing X or Z part, e.g. "r..4.mca" or "r.3..mca"; a name shorter than
        // "r.X.Z.mca" that passes the prefix and suffix checks also ends here.
        if (dot <= 0 || dot == middle.length() - 1) {
            return null;
        }
        try {
            int x = Integer.parseInt(middle.substring(0, dot));
            // Any extra dot, as in "r.1.2.3.mca", makes Z fail to parse and the name is rejected.
            int z = Integer.parseInt(middle.substring(dot + 1));
            return new RegionKey(dim, x, z);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Blocks of region x run from x × 512 to x × 512 + 511.
     */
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

    public boolean containsBlock(int blockX, int blockZ) {
        return blockX >= minBlockX() && blockX <= maxBlockX() && blockZ >= minBlockZ() && blockZ <= maxBlockZ();
    }

    @Override
    public String toString() {
        return dim.name().toLowerCase() + " " + fileName();
    }
}
