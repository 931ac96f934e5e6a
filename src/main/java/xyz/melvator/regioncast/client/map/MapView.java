/*
 * Converts between screen pixels and world block coordinates from a centre point and a zoom in
 * pixels per block, and draws map tiles, region status overlays, chunk cells and a player marker
 * inside the rectangle given by x, y, width and height. Panning and zooming change centerX,
 * centerZ and zoom, and every conversion reads those fields. Each render call recomputes hovered
 * and hoveredChunk before the overlays read them, so the hover getters reflect the last frame.
 * Region and chunk colours come from RegionCastClient's status, queue and copy lookups.
 */
package xyz.melvator.regioncast.client.map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

import xyz.melvator.regioncast.client.RegionCastClient;
import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionStatus;

/**
 * Pan-and-zoom map view with region and chunk overlays.
 * Zoom is {@code px/block}; a region is 512×512 blocks.
 */
@Environment(EnvType.CLIENT)
public final class MapView {
    /**
     * Colours are plain RGB with no alpha byte; each draw ORs its own alpha into bits 24 to 31.
     */
    private static final int COLOUR_IN_SYNC = 0x44DD66;
    private static final int COLOUR_STALE = 0xE04040;
    private static final int COLOUR_NEVER = 0x4499EE;
    private static final int COLOUR_GONE = 0xAA55DD;
    private static final int COLOUR_QUEUED = 0xFFB030;
    /**
     * With 16-block chunks, chunkMode turns on at zoom 0.5 and above.
     */
    private static final int CHUNK_PIXELS_TO_SELECT = 8;
    private double centerX;
    private double centerZ;
    /**
     * At 0.12 px/block a 512-block region is about 61 pixels wide.
     */
    private double zoom = 0.12d;
    /**
     * Set only once centreOnPlayer has found a player, so ensureCentred keeps retrying until that
     * happens.
     */
    private boolean centred;
    private boolean showGrid = true;
    /**
     * Both hover fields are rewritten by every render and are null when the cursor is outside the
     * rectangle or there is no dimension.
     */
    private RegionKey hovered;
    private ChunkKey hoveredChunk;

    public boolean showGrid() {
        return showGrid;
    }

    public void toggleGrid() {
        showGrid = !showGrid;
    }

    public RegionKey hovered() {
        return hovered;
    }

    public ChunkKey hoveredChunk() {
        return hoveredChunk;
    }

    public boolean chunkMode() {
        // At the default zoom of 0.12 a chunk is 1.92 pixels, so this is false.
        return ChunkKey.BLOCKS * zoom >= CHUNK_PIXELS_TO_SELECT;
    }

    public double zoom() {
        return zoom;
    }

    public void centreOnPlayer() {
        class_310 minecraft = class_310.method_1551();
        // With no player, the view and the centred flag stay unchanged.
        if (minecraft.field_1724 != null) {
            centerX = minecraft.field_1724.method_23317();
            centerZ = minecraft.field_1724.method_23321();
            centred = true;
        }
    }

    public void ensureCentred() {
        if (!centred) {
            centreOnPlayer();
        }
    }

    /**
     * Keeps the world point under the cursor fixed while zooming. Only the sign of amount counts,
     * and zero zooms out. Each step scales by 1.2 and is clamped to 0.01..4; for example, 0.12
     * becomes 0.144.
     */
    public void zoomBy(double amount, double mouseX, double mouseY, int x, int y, int width, int height) {
        double worldBeforeX = screenToWorldX(mouseX, x, width);
        double worldBeforeZ = screenToWorldZ(mouseY, y, height);
        zoom = Math.clamp(zoom * (amount > 0 ? 1.2d : 1d / 1.2d), 0.01d, 4.0d);
        // After the zoom changes, the cursor maps to another world point, and adding the
        // difference moves the original point back under it. For example, 100 px right of centre
        // is 1000 blocks at zoom 0.1 but 833.3 at 0.12, so centerX gains 166.7.
        centerX += worldBeforeX - screenToWorldX(mouseX, x, width);
        centerZ += worldBeforeZ - screenToWorldZ(mouseY, y, height);
    }

    public void drag(double dx, double dy) {
        // Pixels divided by zoom give blocks; subtracting makes the map follow the pointer.
        centerX -= dx / zoom;
        centerZ -= dy / zoom;
    }

    public double screenToWorldX(double screenX, int x, int width) {
        // The rectangle's midpoint maps to the centre. For example, with x 0, width 400 and zoom
        // 0.5, screen X 300 is centerX + 200.
        return centerX + (screenX - (x + width / 2.0)) / zoom;
    }

    public double screenToWorldZ(double screenY, int y, int height) {
        return centerZ + (screenY - (y + height / 2.0)) / zoom;
    }

    public double worldToScreenX(double worldX, int x, int width) {
        // The inverse of screenToWorldX, so a round trip returns the input.
        return (x + width / 2.0) + (worldX - centerX) * zoom;
    }

    public double worldToScreenZ(double worldZ, int y, int height) {
        return (y + height / 2.0) + (worldZ - centerZ) * zoom;
    }

    /**
     * The region under the cursor, or null.
     */
    public RegionKey regionAt(Dim dim, double mouseX, double mouseY, int x, int y, int width, int height) {
        // Both edges are inclusive, so a cursor exactly on x + width still hits.
        if (dim == null || mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + height) {
            return null;
        }
        // Flooring before the int cast puts world X -0.5 in block -1 and region -1; a plain cast
        // would truncate it to 0.
        return RegionKey.ofBlock(dim, (int) Math.floor(screenToWorldX(mouseX, x, width)), (int) Math.floor(screenToWorldZ(mouseY, y, height)));
    }

    public ChunkKey chunkAt(Dim dim, double mouseX, double mouseY, int x, int y, int width, int height) {
        if (dim == null || mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + height) {
            return null;
        }
        return ChunkKey.ofBlock(dim, (int) Math.floor(screenToWorldX(mouseX, x, width)), (int) Math.floor(screenToWorldZ(mouseY, y, height)));
    }

    public void render(class_332 graphics, Dim dim, int x, int y, int width, int height, int mouseX, int mouseY) {
        graphics.method_44379(x, y, x + width, y + height);
        graphics.method_25294(x, y, x + width, y + height, 0xFF12100F);
        drawTiles(graphics, x, y, width, height);
        // This has to run before drawRegions, which compares each region to hovered for its
        // highlight.
        hovered = regionAt(dim, mouseX, mouseY, x, y, width, height);
        hoveredChunk = chunkMode() ? chunkAt(dim, mouseX, mouseY, x, y, width, height) : null;
        // Drawing runs in order: tiles, then overlays, then the player marker.
        if (showGrid && dim != null) {
            drawRegions(graphics, dim, x, y, width, height);
            if (chunkMode()) {
                drawChunks(graphics, dim, x, y, width, height);
            }
        }
        drawPlayer(graphics, x, y, width, height);
        graphics.method_44380();
    }

    /**
     * Draws the map tiles in view; tiles are only read from disk while few of them are visible.
     */
    private void drawTiles(class_332 graphics, int x, int y, int width, int height) {
        // The view edges are converted to world blocks and floor-divided by 512. For example, a
        // view from -300 to 700 covers tiles -1 to 1. Using ceil on the far edge with an inclusive
        // loop can add one extra column or row.
        int minTileX = Math.floorDiv((int) Math.floor(screenToWorldX(x, x, width)), RegionKey.BLOCKS);
        int maxTileX = Math.floorDiv((int) Math.ceil(screenToWorldX(x + width, x, width)), RegionKey.BLOCKS);
        int minTileZ = Math.floorDiv((int) Math.floor(screenToWorldZ(y, y, height)), RegionKey.BLOCKS);
        int maxTileZ = Math.floorDiv((int) Math.ceil(screenToWorldZ(y + height, y, height)), RegionKey.BLOCKS);
        int requested = (maxTileX - minTileX + 1) * (maxTileZ - minTileZ + 1);
        // Past 256 tiles (for example 16×16), only tiles that MapStore.tileIfLoaded returns are
        // drawn.
        boolean allowDiskReads = requested <= 256;
        // One pixel above the rounded-up tile span; at zoom 0.12 that is ceil(61.44) + 1 = 63.
        // This lets neighbouring tiles placed at floored origins meet without a gap.
        int drawSize = (int) Math.ceil(RegionKey.BLOCKS * zoom) + 1;
        for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
            for (int tileZ = minTileZ; tileZ <= maxTileZ; tileZ++) {
                MapTile tile = allowDiskReads ? MapStore.tile(tileX, tileZ, false) : MapStore.tileIfLoaded(tileX, tileZ);
                if (tile == null) {
                    continue;
                }
                int screenX = (int) Math.floor(worldToScreenX(tile.originX(), x, width));
                int screenZ = (int) Math.floor(worldToScreenZ(tile.originZ(), y, height));
                graphics.method_25293(tile.textureId(), screenX, screenZ, drawSize, drawSize, 0.0F, 0.0F, 512, 512, 512, 512);
            }
        }
    }

    private void drawRegions(class_332 graphics, Dim dim, int x, int y, int width, int height) {
        int minX = Math.floorDiv((int) Math.floor(screenToWorldX(x, x, width)), RegionKey.BLOCKS);
        int maxX = Math.floorDiv((int) Math.ceil(screenToWorldX(x + width, x, width)), RegionKey.BLOCKS);
        int minZ = Math.floorDiv((int) Math.floor(screenToWorldZ(y, y, height)), RegionKey.BLOCKS);
        int maxZ = Math.floorDiv((int) Math.ceil(screenToWorldZ(y + height, y, height)), RegionKey.BLOCKS);
        // Outlines appear once a region spans at least 12 pixels, that is, at zoom 12/512 ≈ 0.023
        // or more.
        boolean drawOutlines = RegionKey.BLOCKS * zoom >= 12;
        for (int regionX = minX; regionX <= maxX; regionX++) {
            for (int regionZ = minZ; regionZ <= maxZ; regionZ++) {
                RegionKey region = new RegionKey(dim, regionX, regionZ);
                RegionStatus status = RegionCastClient.statusOf(region);
                boolean queued = RegionCastClient.isQueued(region);
                boolean isHovered = region.equals(hovered);
                // Without outlines, a region with no status, no queue entry and no hover has
                // nothing to draw.
                if (status == null && !queued && !isHovered && !drawOutlines) {
                    continue;
                }
                // Each edge is rounded separately, and right/bottom use max + 1, the next region's
                // min, so neighbours share exact edges.
                int left = (int) Math.round(worldToScreenX(region.minBlockX(), x, width));
                int top = (int) Math.round(worldToScreenZ(region.minBlockZ(), y, height));
                int right = (int) Math.round(worldToScreenX(region.maxBlockX() + 1d, x, width));
                int bottom = (int) Math.round(worldToScreenZ(region.maxBlockZ() + 1d, y, height));
                // Skips regions whose rounded box lies wholly outside the view.
                if (right < x || left > x + width || bottom < y || top > y + height) {
                    continue;
                }
                Integer colour = colourFor(status, queued);
                if (colour != null) {
                    // A hovered fill is brighter: alpha 0x70 instead of 0x40.
                    int alpha = isHovered ? 0x70 : 0x40;
                    graphics.method_25294(left, top, right, bottom, (alpha << 24) | colour);
                }
                if (drawOutlines) {
                    // The edge uses the status colour at alpha 0xDD. With no status colour, it is
                    // white at 0x99 when hovered or 0x33 otherwise.
                    int edge = colour != null ? 0xDD000000 | colour : isHovered ? 0x99FFFFFF : 0x33FFFFFF;
                    graphics.method_25292(left, right - 1, top, edge);
                    graphics.method_25292(left, right - 1, bottom - 1, edge);
                    graphics.method_25301(left, top, bottom - 1, edge);
                    graphics.method_25301(right - 1, top, bottom - 1, edge);
                }
            }
        }
    }

    private void drawChunks(class_332 graphics, Dim dim, int x, int y, int width, int height) {
        int minX = Math.floorDiv((int) Math.floor(screenToWorldX(x, x, width)), ChunkKey.BLOCKS);
        int maxX = Math.floorDiv((int) Math.ceil(screenToWorldX(x + width, x, width)), ChunkKey.BLOCKS);
        int minZ = Math.floorDiv((int) Math.floor(screenToWorldZ(y, y, height)), ChunkKey.BLOCKS);
        int maxZ = Math.floorDiv((int) Math.ceil(screenToWorldZ(y + height, y, height)), ChunkKey.BLOCKS);
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                ChunkKey chunk = new ChunkKey(dim, chunkX, chunkZ);
                boolean queued = RegionCastClient.isQueued(chunk);
                boolean copied = RegionCastClient.isCopied(chunk);
                boolean isHovered = chunk.equals(hoveredChunk);
                int left = (int) Math.round(worldToScreenX(chunk.minBlockX(), x, width));
                int top = (int) Math.round(worldToScreenZ(chunk.minBlockZ(), y, height));
                int right = (int) Math.round(worldToScreenX(chunk.maxBlockX() + 1d, x, width));
                int bottom = (int) Math.round(worldToScreenZ(chunk.maxBlockZ() + 1d, y, height));
                // Queued takes precedence over copied, and copied over hovered; a chunk gets at
                // most one fill.
                if (queued) {
                    graphics.method_25294(left, top, right, bottom, 0xA0000000 | COLOUR_QUEUED);
                } else if (copied) {
                    // Copied chunks are red when stale and green when in sync.
                    int colour = RegionCastClient.isChunkStale(chunk) ? COLOUR_STALE : COLOUR_IN_SYNC;
                    graphics.method_25294(left, top, right, bottom, 0x70000000 | colour);
                } else if (isHovered) {
                    graphics.method_25294(left, top, right, bottom, 0x40FFFFFF);
                }
                // Only the top and left edges are drawn, so each chunk's grid line comes from its
                // own edges and its neighbours'.
                int edge = isHovered ? 0xCCFFFFFF : 0x22FFFFFF;
                graphics.method_25292(left, right - 1, top, edge);
                graphics.method_25301(left, top, bottom - 1, edge);
            }
        }
    }

    /**
     * Queued wins over any status. The result is null only when the region is neither queued nor
     * given a status, and callers then skip the fill.
     */
    private static Integer colourFor(RegionStatus status, boolean queued) {
        if (queued) {
            return COLOUR_QUEUED;
        }
        if (status == null) {
            return null;
        }
        return switch (status) {
            case IN_SYNC -> COLOUR_IN_SYNC;
            case STALE -> COLOUR_STALE;
            case NEVER_SYNCED -> COLOUR_NEVER;
            case GONE -> COLOUR_GONE;
        };
    }

    private void drawPlayer(class_332 graphics, int x, int y, int width, int height) {
        class_310 minecraft = class_310.method_1551();
        // With no player there is no marker.
        if (minecraft.field_1724 == null) {
            return;
        }
        int px = (int) Math.round(worldToScreenX(minecraft.field_1724.method_23317(), x, width));
        int pz = (int) Math.round(worldToScreenZ(minecraft.field_1724.method_23321(), y, height));
        // Two nested squares, ±3 and ±2 pixels around the player's point, opaque black under
        // opaque red.
        graphics.method_25294(px - 3, pz - 3, px + 3, pz + 3, 0xFF000000);
        graphics.method_25294(px - 2, pz - 2, px + 2, pz + 2, 0xFFFF4444);
    }
}
