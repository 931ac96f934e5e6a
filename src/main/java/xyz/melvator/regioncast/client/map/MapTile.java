package xyz.melvator.regioncast.client.map;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import xyz.melvator.regioncast.RegionCast;
import xyz.melvator.regioncast.model.RegionKey;

/**
 * One tile of the map: the 512×512 blocks of one region, one pixel a block column, kept as a
 * texture and saved as a PNG.
 */
@Environment(EnvType.CLIENT)
public final class MapTile {
    private final int x;
    private final int z;
    private final Path file;
    private final class_2960 textureId;
    private final class_1043 texture;
    /** Drawn into since the last upload. */
    private boolean changed;
    /** Drawn into since the last save. */
    private boolean unsaved;

    /**
     * The texture is registered under textureId at once and draws from the given image.
     */
    MapTile(int x, int z, Path file, class_1011 image) {
        this.x = x;
        this.z = z;
        this.file = file;
        // Tiles of every folder share one set of ids; closeAll releases them before the folder
        // changes.
        this.textureId = class_2960.method_60655(RegionCast.MOD_ID, "map/r." + x + "." + z);
        this.texture = new class_1043(image);
        class_310.method_1551().method_1531().method_4616(textureId, texture);
    }

    /** Block coordinates of the tile's north-west corner. */
    public int originX() {
        // Region -1 starts at block -512, since a tile spans 512 blocks.
        return x * RegionKey.BLOCKS;
    }

    public int originZ() {
        return z * RegionKey.BLOCKS;
    }

    public class_2960 textureId() {
        return textureId;
    }

    /** Colours the column at a block position in the tile, 0..511 on each axis. */
    void setColumn(int localX, int localZ, int rgb) {
        // The image takes 0xAABBGGRR, so red and blue swap places.
        int abgr = 0xFF000000 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | (rgb >> 16) & 0xFF;
        // For rgb 0x112233 the pixel written is 0xFF332211, fully opaque.
        texture.method_4525().method_4305(localX, localZ, abgr);
        changed = true;
        unsaved = true;
    }

    /**
     * Only a tile drawn into since its last upload is sent again.
     */
    void upload() {
        if (changed) {
            texture.method_4524();
            changed = false;
        }
    }

    /** Writes the PNG if anything was drawn since it was read, then releases the texture. */
    void close() throws IOException {
        // The texture is released even when writing the PNG throws, so closeAll can go on to the
        // other tiles.
        try {
            if (unsaved) {
                // The tile folder is only made once a tile first needs saving.
                Files.createDirectories(file.getParent());
                texture.method_4525().method_4314(file);
            }
        } finally {
            class_310.method_1551().method_1531().method_4615(textureId);
        }
    }
}
