/*
 * Exercises RegionCast's client screens and map cache inside TestGame. Each test resets the one
 * shared client to no screen and a fresh overworld, runs chat commands, and paints the open screen
 * into an off-screen image before clicking, so that buttons and the map have their layout. The
 * tests cover toggling regions and chunks on the map and starting a run, deleting and restoring
 * backups through a confirm screen, the replies a player without the client mod gets, and map
 * tiles that are drawn, saved per dimension and read back.
 */
package xyz.melvator.regioncast.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1043;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;

import xyz.melvator.regioncast.RegionCast;
import xyz.melvator.regioncast.TestGame;
import xyz.melvator.regioncast.client.gui.BackupsScreen;
import xyz.melvator.regioncast.client.gui.RegionCastScreen;
import xyz.melvator.regioncast.client.map.MapStore;
import xyz.melvator.regioncast.client.map.MapTile;
import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;

/** The map and backups screens as the client opens them, talking to the stand-in server. */
class ClientJobsTest {
    private static final class_310 CLIENT = TestGame.CLIENT;

    @TempDir
    Path folder;

    @BeforeEach
    void inTheOverworld() {
        CLIENT.method_1507(null);
        // Heights run from 64 to 71 and repeat every 8 blocks (x & 7); columns west of x = 0 get
        // 0x4040FF and the rest 0x7FB238, which the tile test reads back.
        CLIENT.field_1687 = new class_638(class_1937.field_25179, (x, z) -> 64 + (x & 7), (x, z) -> x < 0 ? 0x4040FF : 0x7FB238);
        CLIENT.field_1724 = new class_746(CLIENT.field_1687, new GameProfile(UUID.randomUUID(), "Player"));
    }

    private static class_437 render() {
        class_437 screen = CLIENT.field_1755;
        // Painting at scale 1 fixes the layout the click positions rely on; with no screen open
        // this throws.
        screen.method_25394(new class_332(new BufferedImage(480, 300, BufferedImage.TYPE_INT_ARGB), 1), 0, 0, 0);
        return screen;
    }

    private static void click(String label) {
        for (class_364 child : render().children()) {
            // Matches by prefix and takes the first such button in child order, so a label only
            // needs to start with the given text.
            if (child instanceof class_339 button && button.method_25369().getString().startsWith(label)) {
                CLIENT.field_1755.method_25402(button.centreX(), button.centreY(), 0);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    void mapClicksQueueRegionsAndChunksAndUpdateStartsTheRun() throws IOException {
        TestGame.writeRegion(folder.resolve("source_world"), "", 0, 0, "source");
        TestGame game = new TestGame(folder);
        game.run("rc");
        assertInstanceOf(RegionCastScreen.class, CLIENT.field_1755);
        assertEquals(1, RegionCastClient.count(xyz.melvator.regioncast.model.RegionStatus.NEVER_SYNCED));
        // 240 is the middle of the 480-wide image; 145 = 30 + 230 / 2, the middle of the band from
        // y 30 to 300 - 24 - 16 = 260.
        int centreX = 8 + 232;
        int centreY = 30 + (300 - 30 - 24 - 16) / 2;
        class_437 map = render();
        // Twenty pixels right of and below the centre lands in region 0, 0 at the opening view.
        map.method_25402(centreX + 20, centreY + 20, 0);
        assertEquals(List.of(new RegionKey(Dim.OVERWORLD, 0, 0)), RegionCast.service().queued());
        map.method_25402(centreX + 20, centreY + 20, 0);
        assertTrue(RegionCast.service().queued().isEmpty(), "a second click takes it out");

        // Press, drag 30 pixels right and release with button 1; per the assertion below, this
        // pans the view west and queues nothing.
        map.method_25402(centreX, centreY, 1);
        map.method_25403(centreX + 30, centreY, 1, 30, 0);
        map.method_25406(centreX + 30, centreY, 1);
        // Ten scroll steps come before the click, and after them the same kind of click queues a
        // chunk rather than a whole region.
        for (int i = 0; i < 10; i++) {
            map.method_25401(centreX, centreY, 0, 1);
        }
        map.method_25402(centreX + 3, centreY + 3, 0);
        ChunkKey chunk = RegionCast.service().queuedChunks().get(0);
        assertEquals(new RegionKey(Dim.OVERWORLD, -1, 0), chunk.region(), "the drag panned the view west");

        click("Update 1");
        assertNull(CLIENT.field_1755);
        assertTrue(RegionCast.isCountingDown());
        // Stopping the game carries out the run: the chunk queue empties and a report is left.
        game.stopped();
        assertTrue(RegionCast.service().queuedChunks().isEmpty() && !RegionCast.service().lastReport().isEmpty());
    }

    @Test
    void backupsScreenDeletesAndRestoresAfterAConfirm() throws IOException {
        TestGame.writeRegion(folder.resolve("source_world"), "", 0, 0, "source");
        // Two full runs leave snapshots to manage, so that after one Delete exactly one remains.
        for (int run = 0; run < 2; run++) {
            TestGame game = new TestGame(folder);
            game.run("rc add 0 0 0");
            game.run("rc run");
            game.stopped();
        }
        TestGame game = new TestGame(folder);
        game.run("rc map");
        click("Backups");
        assertInstanceOf(BackupsScreen.class, CLIENT.field_1755);
        click("Delete");
        assertEquals(1, RegionCast.service().snapshots().size());
        click("Restore");
        // Restore does not act at once but opens a confirmation screen; Cancel returns to the
        // backups list.
        assertInstanceOf(class_410.class, CLIENT.field_1755);
        click("Cancel");
        assertInstanceOf(BackupsScreen.class, CLIENT.field_1755);
        click("Restore");
        // On the confirm screen this is the button that goes ahead; the restore is only marked
        // pending, under the remaining snapshot's id.
        click("Restore and restart");
        assertNull(CLIENT.field_1755);
        assertEquals(RegionCast.service().snapshots().get(0).id(), RegionCast.service().restorePending());
        game.stopped();
    }

    @Test
    void withoutTheClientModMapIsRefusedAndRcPrintsTheStatus() throws IOException {
        TestGame game = new TestGame(folder);
        var vanilla = game.join(4);
        assertTrue(game.run(vanilla, "rc map").startsWith("You need the RegionCast client mod"));
        assertTrue(game.run(vanilla, "rc").startsWith("RegionCast\n  source: "));
        game.stopped();
    }

    @Test
    void mapTilesAreDrawnFromLoadedChunksSavedAndReadBack() throws IOException {
        CLIENT.field_1687.loadAround(-1, 0, 0);
        MapStore.tick(CLIENT);
        MapTile tile = MapStore.tileIfLoaded(-1, 0);
        assertEquals(-512, tile.originX());
        BufferedImage drawn = ((class_1043) CLIENT.method_1531().method_4619(tile.textureId())).uploaded();
        // Pixel 500 of a tile that starts at -512 is block x -12, inside loaded chunk -1 and west
        // of 0, so it is blue with full alpha; pixel 400 is x -112, outside that chunk.
        assertEquals(0xFF4040FF, drawn.getRGB(500, 3));
        assertEquals(0, drawn.getRGB(400, 3), "columns of chunks not loaded stay blank");

        CLIENT.field_1687 = new class_638(class_1937.field_25180, (x, z) -> 90, (x, z) -> 0x700200);
        MapStore.tick(CLIENT);
        assertNull(MapStore.tile(-1, 0, false), "another dimension has its own tiles");
        Path saved = CLIENT.field_1697.toPath().resolve("regioncast/maps/singleplayer/minecraft_overworld/r.-1.0.png");
        assertTrue(Files.isRegularFile(saved));

        // Back in a fresh overworld, where this test loads no chunks, the tile returns with the
        // same blue pixel, read back from the saved file.
        inTheOverworld();
        MapStore.tick(CLIENT);
        MapTile read = MapStore.tile(-1, 0, false);
        assertNotNull(read);
        assertEquals(0xFF4040FF, ((class_1043) CLIENT.method_1531().method_4619(read.textureId())).uploaded().getRGB(500, 3));
        MapStore.closeAll();
    }
}
