/*
 * Runs the chunk-level /rc jobs end to end through TestGame, with region files written and read
 * through the game's own region file class. Each test writes a source world and a target world,
 * then queues chunks with rc here chunk or through the update service. It then calls stopped(), so
 * the queued copy is carried out before the files and the report are checked. RegionCast.service()
 * is still read after the server has stopped. Later TestGame instances on the same folder check
 * what a run leaves for the next start: the ledger, staleness and the restore from backup.
 */
package xyz.melvator.regioncast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2861;
import net.minecraft.class_9240;

import xyz.melvator.regioncast.client.RegionCastClient;
import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.server.UpdateService;

/** Single chunks copied through real Anvil region files. */
class ChunkJobTest {
    @TempDir
    Path folder;

    @Test
    void queuedChunksAloneAreCopiedReportedMarkedAndRestored() throws IOException {
        Path source = folder.resolve("source_world");
        Path world = folder.resolve("world");
        // All three folders get the same chunks, so the asserts below show that a chunk job moves
        // a chunk's terrain, poi and entity data together. In r.0.0 only the world has chunk 2 2,
        // while in r.1.0 both sides hold 32 0 and 33 1.
        for (String file : List.of("region", "poi", "entities")) {
            TestGame.writeChunks(source.resolve(file + "/r.0.0.mca"), "source", 0, 0, 1, 1);
            TestGame.writeChunks(world.resolve(file + "/r.0.0.mca"), "here", 0, 0, 1, 1, 2, 2);
            TestGame.writeChunks(source.resolve(file + "/r.1.0.mca"), "source", 32, 0, 33, 1);
            TestGame.writeChunks(world.resolve(file + "/r.1.0.mca"), "here", 32, 0, 33, 1);
        }
        // Taken before any run, to compare with the poi file after the restore at the end.
        byte[] before = Files.readAllBytes(world.resolve("poi/r.0.0.mca"));
        TestGame game = new TestGame(folder);
        // Blocks 5 5, 40 40 and 520 5 fall in chunks 0 0, 2 2 and 32 0 (520 / 16 = 32.5, floored).
        // The last is in region r.1.0, since 32 / 32 = 1.
        for (int[] at : new int[][] {{5, 5}, {40, 40}, {520, 5}}) {
            game.player.x = at[0];
            game.player.z = at[1];
            game.run("rc here chunk");
        }
        assertEquals("3 chunk(s) queued:\n  overworld chunk 0 0  in r.0.0.mca\n  overworld chunk 2 2  in r.0.0.mca"
                + "\n  overworld chunk 32 0  in r.1.0.mca", game.run("rc list"));
        game.run("rc run");
        game.stopped();

        // Chunks 0 0 and 32 0 come from the source. The source has no chunk 2 2, so the world's
        // copy is removed and counted as a deletion rather than an update.
        assertEquals("2 chunk(s) updated, 1 chunk(s) DELETED here, the source no longer has them", RegionCast.service().lastReport());
        for (String file : List.of("region", "poi", "entities")) {
            assertEquals("source 0 0", TestGame.readChunk(world.resolve(file + "/r.0.0.mca"), 0, 0));
            // Chunks 1 1 and 33 1 sit in the same files but were not queued, so they keep the
            // world's data.
            assertEquals("here 1 1", TestGame.readChunk(world.resolve(file + "/r.0.0.mca"), 1, 1));
            assertNull(TestGame.readChunk(world.resolve(file + "/r.0.0.mca"), 2, 2));
            assertEquals("source 32 0", TestGame.readChunk(world.resolve(file + "/r.1.0.mca"), 32, 0));
            assertEquals("here 33 1", TestGame.readChunk(world.resolve(file + "/r.1.0.mca"), 33, 1));
        }

        // A fresh TestGame on the same folder reads the ledger that the run saved.
        TestGame again = new TestGame(folder);
        again.run("rc scan");
        ChunkKey copied = new ChunkKey(Dim.OVERWORLD, 0, 0);
        assertTrue(RegionCastClient.isCopied(copied) && !RegionCastClient.isChunkStale(copied));
        assertFalse(RegionCastClient.isCopied(new ChunkKey(Dim.OVERWORLD, 1, 1)));
        Path touched = source.resolve("region/r.0.0.mca");
        // Only the source region file's modification time moves, five seconds on, and that alone
        // makes the rescan mark the copied chunk 0 0 as stale.
        Files.setLastModifiedTime(touched, FileTime.fromMillis(Files.getLastModifiedTime(touched).toMillis() + 5000));
        again.run("rc scan");
        assertTrue(RegionCastClient.isChunkStale(copied));

        // The restore works from the backup taken by the run. The poi bytes are compared only
        // after stopped(), and by then they match the file from before the run.
        again.run("rc restore");
        again.stopped();
        assertArrayEquals(before, Files.readAllBytes(world.resolve("poi/r.0.0.mca")));
    }

    @Test
    void aChunkThatFailsToCopyCountsAsFailedAndNotAsCopied() throws IOException {
        // writeRegion puts chunks 0 0 and 1 1 in each of the region, poi and entities files of
        // r.0.0.
        TestGame.writeRegion(folder.resolve("source_world"), "", 0, 0, "source");
        // Chunk 0 0 sits first in the terrain file; its compression byte now says gzip over zlib data.
        try (FileChannel file = FileChannel.open(folder.resolve("source_world/region/r.0.0.mca"), StandardOpenOption.WRITE)) {
            // Offset 2 * 4096 is past the two 4096-byte header tables of an Anvil file, and the 4
            // skips the chunk's length field.
            file.write(ByteBuffer.wrap(new byte[] {1}), 2 * 4096 + 4);
        }
        TestGame game = new TestGame(folder);
        game.run("rc here chunk");
        game.run("rc run");
        game.stopped();
        // The report counts failures apart from updates and points to the log for the details.
        assertEquals("1 chunk(s) updated, 1 failed, see the log", RegionCast.service().lastReport());
        TestGame again = new TestGame(folder);
        again.run("rc scan");
        // A chunk that failed is left out of the ledger, so after a rescan it does not show as
        // copied.
        assertFalse(RegionCastClient.isCopied(new ChunkKey(Dim.OVERWORLD, 0, 0)));
        again.stopped();
    }

    @Test
    void aRegionQueuedWholeTakesItsChunks() throws IOException {
        TestGame.writeRegion(folder.resolve("source_world"), "", 0, 0, "source");
        new TestGame(folder).stopped();
        UpdateService service = RegionCast.service();
        ChunkKey chunk = new ChunkKey(Dim.OVERWORLD, 3, 4);
        // Chunk 3 4 lies in region 0 0 and chunk 40 4 in region 1 0.
        service.addChunks(List.of(chunk, new ChunkKey(Dim.OVERWORLD, 40, 4)));
        // Queueing region 0 0 whole drops chunk 3 4 from the chunk queue, since the region copy
        // already takes it; chunk 40 4 stays.
        service.add(List.of(chunk.region()));
        assertEquals(List.of(new ChunkKey(Dim.OVERWORLD, 40, 4)), service.queuedChunks());
        // Chunk 5 5 is also in region 0 0, so it is not added while that region is queued.
        service.addChunks(List.of(new ChunkKey(Dim.OVERWORLD, 5, 5)));
        assertEquals(1, service.queuedChunks().size(), "a chunk of a region queued whole is not queued on its own");
        assertEquals(List.of(new RegionKey(Dim.OVERWORLD, 0, 0)), service.queued());
        service.clear();
    }

    @Test
    void aChunkInAnExternalFileIsCopiedWithIt() throws IOException {
        Path source = folder.resolve("source_world/region/r.0.0.mca");
        TestGame.writeRegion(folder.resolve("source_world"), "", 0, 0, "source");
        // A seeded generator gives the same 1,200,000 bytes on each run. Random bytes barely
        // compress, so the chunk stays larger than an Anvil file can hold inline (255 sectors of
        // 4096 bytes).
        byte[] big = new byte[1_200_000];
        new Random(1).nextBytes(big);
        try (class_2861 region = new class_2861(new class_9240("test", class_1937.field_25179, "chunk"), source, source.getParent(), false);
                DataOutputStream out = region.method_21881(new class_1923(7, 7))) {
            out.write(big);
        }
        // The game's region file stores such a chunk in a separate c.7.7.mcc beside the region
        // file.
        assertTrue(Files.exists(source.resolveSibling("c.7.7.mcc")));
        TestGame game = new TestGame(folder);
        // Block 112 is chunk 7 (112 / 16).
        game.player.x = 7 * 16;
        game.player.z = 7 * 16;
        game.run("rc here chunk");
        game.run("rc run");
        game.stopped();
        Path copy = folder.resolve("world/region/r.0.0.mca");
        // Reading the copy through the region file class follows its pointer to the external file,
        // so equal bytes show that the .mcc came over with the chunk.
        try (class_2861 region = new class_2861(new class_9240("test", class_1937.field_25179, "chunk"), copy, copy.getParent(), false);
                DataInputStream in = region.method_21873(new class_1923(7, 7))) {
            assertArrayEquals(big, in.readAllBytes());
        }
        assertNull(TestGame.readChunk(copy, 0, 0), "only the queued chunk came over");
    }
}
