package xyz.melvator.regioncast.client.map;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_642;

import xyz.melvator.regioncast.client.RegionCastClient;
import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.RegionKey;

/**
 * The map's terrain, drawn from the chunks the client loads into one tile a region and kept under
 * the run directory, apart per server and dimension. Used on the client thread only.
 */
@Environment(EnvType.CLIENT)
public final class MapStore {
    /** Chunks drawn a tick at most, so a burst of loads does not stall a frame. */
    private static final int CHUNKS_PER_TICK = 32;

    /** How far from the player redrawLoaded looks for loaded chunks; the game's view distance ends there. */
    private static final int REDRAW_RADIUS = 32;

    /**
     * Tiles in memory, keyed by region x and z packed with key(). They are emptied only by
     * closeAll, which saves them first.
     */
    private static final Map<Long, MapTile> TILES = new HashMap<>();
    /** Tiles looked for on disk and not there, so drawing the map does not look again each frame. */
    private static final Set<Long> MISSING = new HashSet<>();
    /**
     * Chunks waiting to be drawn, packed with key() in chunk coordinates and drawn in the order
     * noted. A chunk noted twice before its turn is drawn once.
     */
    private static final Set<Long> NOTED = new LinkedHashSet<>();
    /** Where the tiles of the current server and dimension live, null without a world. */
    private static Path folder;

    private MapStore() {
    }

    /**
     * x goes to the high 32 bits and z to the low. The mask stops a negative z from spreading its
     * sign over x: x 1, z -1 packs to 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** Notes a chunk to draw at the next tick. */
    public static void onChunkLoaded(int chunkX, int chunkZ) {
        NOTED.add(key(chunkX, chunkZ));
    }

    /**
     * The folder is checked before any drawing, so no chunk lands in a tile of the previous server
     * or dimension. Chunks past CHUNKS_PER_TICK wait for later ticks.
     */
    public static void tick(class_310 client) {
        Path now = folderOf(client);
        // A new dimension or server gets its own tiles.
        if (!Objects.equals(now, folder)) {
            closeAll();
            folder = now;
        }
        if (folder == null) {
            return;
        }
        class_638 world = client.field_1687;
        Set<MapTile> changed = new HashSet<>();
        Iterator<Long> noted = NOTED.iterator();
        // Each chunk is removed before it is drawn, so a chunk that is no longer loaded is dropped
        // rather than tried again.
        for (int drawn = 0; drawn < CHUNKS_PER_TICK && noted.hasNext(); drawn++) {
            long chunk = noted.next();
            noted.remove();
            // This undoes key(): the shift gives back x, and the int cast keeps the low half as z.
            int chunkX = (int) (chunk >> 32);
            int chunkZ = (int) chunk;
            // A chunk unloaded again before its turn is skipped.
            if (world.method_8393(chunkX, chunkZ)) {
                changed.add(draw(world, chunkX, chunkZ));
            }
        }
        // Each tile is uploaded once, after all of its chunks are drawn, not once per chunk.
        changed.forEach(MapTile::upload);
    }

    /** Each column of the chunk in the map colour of its top block. */
    private static MapTile draw(class_638 world, int chunkX, int chunkZ) {
        class_2818 chunk = world.method_8497(chunkX, chunkZ);
        // floorDiv puts negative chunks in the region below. Chunk -1 goes to region -1, not 0.
        MapTile tile = tile(Math.floorDiv(chunkX, RegionKey.CHUNKS), Math.floorDiv(chunkZ, RegionKey.CHUNKS), true);
        for (int x = chunkX * ChunkKey.BLOCKS; x < (chunkX + 1) * ChunkKey.BLOCKS; x++) {
            for (int z = chunkZ * ChunkKey.BLOCKS; z < (chunkZ + 1) * ChunkKey.BLOCKS; z++) {
                class_2338 top = new class_2338(x, chunk.method_12005(class_2902.class_2903.field_13202, x, z), z);
                int colour = chunk.method_8320(top).method_26205(world, top).field_16011;
                // floorMod keeps negative blocks within the tile. Block -1 lands in column
                // RegionKey.BLOCKS - 1 of region -1.
                tile.setColumn(Math.floorMod(x, RegionKey.BLOCKS), Math.floorMod(z, RegionKey.BLOCKS), colour);
            }
        }
        return tile;
    }

    /** Notes every chunk the client has loaded, so all of them are drawn again. */
    public static void redrawLoaded(class_310 client) {
        // Without a world or a player there is nothing to centre on.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        int centreX = Math.floorDiv(client.field_1724.method_31477(), ChunkKey.BLOCKS);
        int centreZ = Math.floorDiv(client.field_1724.method_31479(), ChunkKey.BLOCKS);
        // This checks a square of 65 × 65 = 4225 chunk positions. Only the loaded ones are noted,
        // and tick then draws them 32 at a time.
        for (int x = centreX - REDRAW_RADIUS; x <= centreX + REDRAW_RADIUS; x++) {
            for (int z = centreZ - REDRAW_RADIUS; z <= centreZ + REDRAW_RADIUS; z++) {
                if (client.field_1687.method_8393(x, z)) {
                    onChunkLoaded(x, z);
                }
            }
        }
    }

    /**
     * The tile of region x, z: from memory, else read from disk, else a new blank one when
     * {@code create} is set, else null.
     */
    public static MapTile tile(int x, int z, boolean create) {
        long key = key(x, z);
        MapTile tile = TILES.get(key);
        // A tile already in memory is returned, and so is null without a folder. A known miss is
        // answered without touching the disk unless create is set.
        if (tile != null || folder == null || (!create && MISSING.contains(key))) {
            return tile;
        }
        Path file = folder.resolve("r." + x + "." + z + ".png");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                tile = new MapTile(x, z, file, class_1011.method_4309(in));
            } catch (IOException e) {
                RegionCastClient.LOGGER.warn("Could not read map tile {}, it is drawn again", file, e);
            }
        }
        if (tile == null && create) {
            tile = new MapTile(x, z, file, new class_1011(RegionKey.BLOCKS, RegionKey.BLOCKS, true));
        }
        if (tile == null) {
            MISSING.add(key);
            return null;
        }
        // A region once missed but now made or read is no longer counted as missing.
        MISSING.remove(key);
        TILES.put(key, tile);
        return tile;
    }

    /** Only a tile already in memory, never a disk read. */
    public static MapTile tileIfLoaded(int x, int z) {
        return TILES.get(key(x, z));
    }

    /** Saves the tiles drawn into and releases every texture. */
    public static void closeAll() {
        // Every tile is closed even when one fails to save, so every texture is released.
        for (MapTile tile : TILES.values()) {
            try {
                tile.close();
            } catch (IOException e) {
                RegionCastClient.LOGGER.warn("Could not save a map tile", e);
            }
        }
        TILES.clear();
        MISSING.clear();
        folder = null;
    }

    /**
     * Null without a world, which tick takes as no folder. Characters outside letters, digits,
     * '.', '_' and '-' become '_' in both names, so a ':' in the dimension id turns into '_'.
     */
    private static Path folderOf(class_310 client) {
        if (client.field_1687 == null) {
            return null;
        }
        class_642 server = client.method_1558();
        String serverName = server == null ? "singleplayer" : server.field_3761;
        String dimension = client.field_1687.method_27983().method_29177().toString();
        return client.field_1697.toPath().resolve("regioncast").resolve("maps")
                .resolve(serverName.replaceAll("[^A-Za-z0-9._-]", "_"))
                .resolve(dimension.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}
