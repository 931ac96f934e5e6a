package xyz.melvator.regioncast.model;

/**
 * A world dimension, with where its Anvil region files live on disk:
 *
 * <ul>
 *   <li>{@code minecraft:overworld} → {@code <world>}
 *   <li>{@code minecraft:the_nether} → {@code <world>/DIM-1}
 *   <li>{@code minecraft:the_end}    → {@code <world>/DIM1}
 * </ul>
 */

public enum Dim {
    /**
     * The index values -1, 0 and 1 match the DIM-1 and DIM1 folder names.
     */
    NETHER(-1, "minecraft:the_nether", "DIM-1"),
    OVERWORLD(0, "minecraft:overworld", ""),
    END(1, "minecraft:the_end", "DIM1");

    private final int index;
    private final String id;
    private final String folder;

    Dim(int index, String id, String folder) {
        this.index = index;
        this.id = id;
        this.folder = folder;
    }

    public int index() {
        return index;
    }

    public String id() {
        return id;
    }

    /**
     * The dimension's subfolder relative to the world directory ("" for the overworld).
     */
    public String folder() {
        return folder;
    }

    /**
     * Throws for any index other than -1, 0 or 1, unlike byId, which returns null.
     */
    public static Dim byIndex(int index) {
        for (Dim dim : values()) {
            if (dim.index == index) {
                return dim;
            }
        }
        throw new IllegalArgumentException("no dimension with index " + index);
    }

    /**
     * null for any other dimension id.
     */
    public static Dim byId(String id) {
        for (Dim dim : values()) {
            if (dim.id.equals(id)) {
                return dim;
            }
        }
        return null;
    }
}
