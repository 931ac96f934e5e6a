/*
 * Full-screen map for picking regions or single chunks to queue on the server, with a button bar
 * that sends commands through RegionCastClient. Clicks never change the queue locally. They send
 * ADD or REMOVE commands, and the map, summary and buttons reflect the change only after the
 * server's next state message updates the RegionCastClient cache. Every init requests a REFRESH,
 * and every frame re-reads the cache to draw the summary and hover line and to enable or disable
 * buttons. The MapView is static and shared, so pan and zoom carry over when the screen is opened
 * again.
 */
package xyz.melvator.regioncast.client.gui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import xyz.melvator.regioncast.client.RegionCastClient;
import xyz.melvator.regioncast.client.map.MapStore;
import xyz.melvator.regioncast.client.map.MapView;
import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionStatus;
import xyz.melvator.regioncast.net.RegionCommandPayload;

@Environment(EnvType.CLIENT)
public final class RegionCastScreen extends class_437 {

    private static final int MARGIN = 8;

    private static final int BAR_HEIGHT = 24;

    private static final int STATUS_HEIGHT = 22;

    /**
     * Shared by every instance of this screen, so the view's position and zoom persist between
     * openings.
     */
    private static final MapView VIEW = new MapView();

    private class_4185 updateButton;
    private class_4185 clearButton;
    private class_4185 backupsButton;

    /**
     * Set only by a right or middle press on the map and cleared by any release. Drags from other
     * buttons therefore fall through to the default handling.
     */
    private boolean dragging;

    public RegionCastScreen() {
        super(class_2561.method_43470("RegionCast"));
    }

    private int mapTop() { return MARGIN + STATUS_HEIGHT; }

    /**
     * Space left after the status strip above and the button bar below. For a 240-high screen this
     * is 240 - 30 - 24 - 16 = 170.
     */
    private int mapHeight() { return field_22790 - mapTop() - BAR_HEIGHT - MARGIN * 2; }

    private int mapWidth() { return field_22789 - MARGIN * 2; }

    @Override
    protected void method_25426() {
        VIEW.ensureCentred();
        // Ask the server for fresh data each time the screen opens.
        RegionCastClient.send(RegionCommandPayload.Action.REFRESH);

        int y = field_22790 - BAR_HEIGHT - 4;
        // Six buttons share the bar, each capped at 110 pixels. The 30 covers five 6-pixel gaps.
        // On a 400-wide screen each button gets (400 - 16 - 30) / 6 = 59.
        int buttonWidth = Math.min(110, (field_22789 - MARGIN * 2 - 30) / 6);
        int x = MARGIN;

        method_37063(class_4185.method_46430(class_2561.method_43470("Rescan"),
                        b -> RegionCastClient.send(RegionCommandPayload.Action.REFRESH))
                .method_46434(x, y, buttonWidth, 20).method_46431());
        x += buttonWidth + 6;

        // Empties the queue without asking.
        clearButton = method_37063(class_4185.method_46430(class_2561.method_43470("Clear queue"),
                        b -> RegionCastClient.send(RegionCommandPayload.Action.CLEAR))
                .method_46434(x, y, buttonWidth, 20).method_46431());
        x += buttonWidth + 6;

        // The label is set again every frame in render to show the picked count. After sending RUN
        // the screen closes itself.
        updateButton = method_37063(class_4185.method_46430(updateLabel(), b -> {
                    RegionCastClient.send(RegionCommandPayload.Action.RUN);
                    method_25419();
                })
                .method_46434(x, y, buttonWidth, 20).method_46431());
        x += buttonWidth + 6;

        backupsButton = method_37063(class_4185.method_46430(class_2561.method_43470("Backups"),
                        b -> field_22787.method_1507(new BackupsScreen(this)))
                .method_46434(x, y, buttonWidth, 20).method_46431());
        x += buttonWidth + 6;

        // Redraws the map tiles of the loaded chunks.
        method_37063(class_4185.method_46430(class_2561.method_43470("Redraw"),
                        b -> MapStore.redrawLoaded(field_22787))
                .method_46434(x, y, buttonWidth, 20).method_46431());
        x += buttonWidth + 6;

        method_37063(class_4185.method_46430(class_2561.method_43470("Centre"),
                        b -> VIEW.centreOnPlayer())
                .method_46434(x, y, buttonWidth, 20).method_46431());
    }

    /** Everything waiting to be updated, by region or by chunk. */
    private static int pickedCount() {
        // The two sets are summed without checking overlap, so a chunk queued on its own inside a
        // queued region adds one to each term.
        return RegionCastClient.queued().size() + RegionCastClient.queuedChunks().size();
    }

    private class_2561 updateLabel() {
        int picked = pickedCount();
        return picked == 0
                ? class_2561.method_43470("Update")
                : class_2561.method_43470("Update " + picked).method_27692(class_124.field_1065);
    }

    /** Null without a level, or outside the three vanilla dimensions. */
    private Dim currentDim() {
        // Dim.byId receives the string form of the value reached from field_1687. A null result
        // from it is what the summary treats as an unsupported dimension.
        return field_22787 == null || field_22787.field_1687 == null
                ? null
                : Dim.byId(field_22787.field_1687.method_27983().method_29177().toString());
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);

        Dim dim = currentDim();
        VIEW.render(g, dim, MARGIN, mapTop(), mapWidth(), mapHeight(), mouseX, mouseY);

        // A thin frame around the map.
        g.method_49601(MARGIN - 1, mapTop() - 1, mapWidth() + 2, mapHeight() + 2, 0xFF3A3634);

        drawSummary(g, dim);
        drawHover(g, dim);

        // Button states are recomputed from the cache each frame, so they follow new server
        // messages without event wiring. Update also needs serverHasMod, while Clear only needs a
        // non-empty queue.
        boolean canUpdate = pickedCount() > 0 && RegionCastClient.serverHasMod();
        updateButton.field_22763 = canUpdate;
        updateButton.method_25355(updateLabel());
        clearButton.field_22763 = pickedCount() > 0;
        // Backups stays disabled while the cached backup list is empty.
        backupsButton.field_22763 = !RegionCastClient.backups().isEmpty();
    }

    private void drawSummary(class_332 g, Dim dim) {
        // The checks run in order: missing server state first, then an unsupported dimension, and
        // only then the counts, so the top line shows a single message.
        if (!RegionCastClient.serverHasMod()) {
            g.method_27535(field_22793,
                    class_2561.method_43470("This server does not run RegionCast")
                            .method_27692(class_124.field_1061),
                    MARGIN, MARGIN, 0xFFFFFF);
            return;
        }

        if (dim == null) {
            g.method_27535(field_22793,
                    class_2561.method_43470("RegionCast only handles the three vanilla dimensions")
                            .method_27692(class_124.field_1054),
                    MARGIN, MARGIN, 0xFFFFFF);
            return;
        }

        // count scans the whole STATUS map without filtering by dim, so these numbers are not
        // limited to the dimension being shown.
        class_2561 summary = class_2561.method_43470("")
                .method_10852(chip(RegionCastClient.count(RegionStatus.STALE) + " out of date", class_124.field_1061))
                .method_10852(class_2561.method_43470("   "))
                .method_10852(chip(RegionCastClient.count(RegionStatus.NEVER_SYNCED) + " never copied", class_124.field_1075))
                .method_10852(class_2561.method_43470("   "))
                .method_10852(chip(pickedCount() + " queued", class_124.field_1065));
        g.method_27535(field_22793, summary, MARGIN, MARGIN, 0xFFFFFF);

        String report = RegionCastClient.report();
        // The report sits 11 pixels under the summary, inside the 22-pixel strip above the map.
        if (!report.isEmpty()) {
            g.method_27535(field_22793,
                    class_2561.method_43470("last update: " + report).method_27692(class_124.field_1063),
                    MARGIN, MARGIN + 11, 0xFFFFFF);
        }
    }

    private static class_2561 chip(String text, class_124 colour) {
        return class_2561.method_43470(text).method_27692(colour);
    }

    private void drawHover(class_332 g, Dim dim) {
        RegionKey region = VIEW.hovered();
        if (region == null || dim == null) return;

        // Five pixels below the map frame, between the map and the button bar.
        int y = mapTop() + mapHeight() + 5;

        ChunkKey chunk = VIEW.hoveredChunk();
        // A hovered chunk replaces the region line entirely.
        if (chunk != null) {
            // Queued is checked before copied, and stale only for copied chunks, so a chunk that
            // is both queued and copied reads as queued.
            String state = RegionCastClient.isQueued(chunk) ? "queued"
                    : RegionCastClient.isCopied(chunk)
                            ? (RegionCastClient.isChunkStale(chunk)
                                    ? "copied, source changed since" : "copied on its own")
                            : "click to queue this chunk";
            class_2561 line = class_2561.method_43470("chunk " + chunk.x() + ", " + chunk.z() + "  ")
                    .method_10852(class_2561.method_43470(state).method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470("   in " + region.fileName()
                                    + "   " + chunk.minBlockX() + ", " + chunk.minBlockZ())
                            .method_27692(class_124.field_1063));
            g.method_27535(field_22793, line, MARGIN, y, 0xFFFFFF);
            return;
        }

        // Null until the server reports, and then shown as up to date.
        RegionStatus status = RegionCastClient.statusOf(region);
        String state;
        // A queued region reads as queued whatever its cached status.
        if (RegionCastClient.isQueued(region)) {
            state = "queued";
        } else {
            state = switch (status == null ? RegionStatus.IN_SYNC : status) {
                case STALE -> "changed since the last copy";
                case NEVER_SYNCED -> "never copied";
                case GONE -> "gone from the source";
                case IN_SYNC -> "up to date";
            };
        }

        class_2561 line = class_2561.method_43470(region.fileName() + "  ")
                .method_10852(class_2561.method_43470(state).method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("   " + region.minBlockX() + ", " + region.minBlockZ()
                                + " to " + region.maxBlockX() + ", " + region.maxBlockZ())
                        .method_27692(class_124.field_1063));
        g.method_27535(field_22793, line, MARGIN, y, 0xFFFFFF);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a click that lands on a button never toggles a region.
        if (super.method_25402(mouseX, mouseY, button)) return true;

        Dim dim = currentDim();
        RegionKey region = VIEW.regionAt(dim, mouseX, mouseY,
                MARGIN, mapTop(), mapWidth(), mapHeight());
        // A null from regionAt leaves the click unhandled.
        if (region == null) return false;

        if (button == 0) {
            // In chunk mode a click picks a single chunk.
            ChunkKey chunk = VIEW.chunkMode()
                    ? VIEW.chunkAt(dim, mouseX, mouseY, MARGIN, mapTop(), mapWidth(), mapHeight())
                    : null;
            // With chunk mode off or no chunk under the cursor, the click falls through to
            // toggling the whole region.
            if (chunk != null) {
                // The choice uses the cached queuedChunks. A second click before the server
                // replies therefore sends ADD_CHUNKS again instead of a removal.
                RegionCastClient.sendChunks(
                        RegionCastClient.queuedChunks().contains(chunk)
                                ? RegionCommandPayload.Action.REMOVE_CHUNKS
                                : RegionCommandPayload.Action.ADD_CHUNKS,
                        List.of(chunk));
                return true;
            }
            // Otherwise the click toggles the whole region in the queue.
            RegionCastClient.send(
                    RegionCastClient.isQueued(region)
                            ? RegionCommandPayload.Action.REMOVE
                            : RegionCommandPayload.Action.ADD,
                    List.of(region));
            return true;
        }

        // Right or middle button drags the map.
        if (button == 1 || button == 2) {
            // Only the flag is set here. The movement arrives through method_25403, which pans the
            // view while the flag is true.
            dragging = true;
            return true;
        }

        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any button release ends a drag, including a left-button release.
        dragging = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            VIEW.drag(dragX, dragY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel zooms only inside the map rectangle, with its edges included. The cursor and
        // map bounds go to zoomBy along with the scroll amount, and scrolling elsewhere goes to
        // the default handling.
        if (mouseX >= MARGIN && mouseX <= MARGIN + mapWidth()
                && mouseY >= mapTop() && mouseY <= mapTop() + mapHeight()) {
            VIEW.zoomBy(scrollY, mouseX, mouseY, MARGIN, mapTop(), mapWidth(), mapHeight());
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25421() { return false; }
}
