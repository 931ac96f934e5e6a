/*
 * Checks the plain text files the mod reads back after a restart, along with the key classes they
 * are built on. These are the ledger, the region and chunk queues, the backup manifest and the
 * config. Each test writes or saves a file in a temporary folder, loads it back and compares the
 * result. The bad-input lines show what the readers skip or replace with a default. Negative
 * coordinates appear throughout, to check floor division and the minus sign in text.
 */
package xyz.melvator.regioncast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.SyncLedger;
import xyz.melvator.regioncast.server.RegionCastConfig;
import xyz.melvator.regioncast.sync.BackupStore;
import xyz.melvator.regioncast.sync.LedgerStore;
import xyz.melvator.regioncast.sync.QueueStore;

/** The text files the jobs keep between restarts, and the keys they are made of. */
class RulesTest {
    @TempDir
    Path folder;

    @Test
    void ledgerAndQueueReadBackNegativeCoordinatesInEveryDimension() throws IOException {
        SyncLedger<RegionKey> ledger = new SyncLedger<>();
        SyncLedger<ChunkKey> chunks = new SyncLedger<>();
        for (Dim dim : Dim.values()) {
            // Each dimension gets its own time, 1000 plus its index, so an entry read back under
            // the wrong dimension would change the map.
            ledger.record(new RegionKey(dim, -3, 4), 1000L + dim.index());
            // Chunk -33 -1 lies in region -2 -1 (-33 / 32 = -1.03, floored), so the chunk ledger
            // is checked across a region border below zero.
            chunks.record(new ChunkKey(dim, -33, -1), 2000L);
        }
        LedgerStore.forRegions(folder.resolve("ledger.txt")).save(ledger);
        LedgerStore.forChunks(folder.resolve("chunks.txt")).save(chunks);
        assertEquals(ledger.asMap(), LedgerStore.forRegions(folder.resolve("ledger.txt")).load().asMap());
        assertEquals(chunks.asMap(), LedgerStore.forChunks(folder.resolve("chunks.txt")).load().asMap());

        // The header and the blank line are skipped, and the end line parses despite its tab and
        // outer spaces. The second nether -1 -2 is dropped as a duplicate, and the unknown
        // dimension and the non-number x are dropped too, leaving the two keys below.
        Files.write(folder.resolve("queue.txt"), List.of("# header", "", "minecraft:the_nether -1 -2",
                "  minecraft:the_end\t5 -6  ", "minecraft:the_nether -1 -2", "minecraft:moon 1 1", "minecraft:overworld x 1"));
        List<RegionKey> queue = QueueStore.forRegions(folder.resolve("queue.txt")).load();
        assertEquals(List.of(new RegionKey(Dim.NETHER, -1, -2), new RegionKey(Dim.END, 5, -6)), queue);
        // Chunk -1 -513 lies in region -1 -17 (-513 / 32 = -16.03, floored), so this checks a
        // chunk queue round trip with a large negative z.
        QueueStore.forChunks(folder.resolve("chunk-queue.txt")).save(List.of(new ChunkKey(Dim.OVERWORLD, -1, -513)));
        assertEquals(List.of(new ChunkKey(Dim.OVERWORLD, -1, -513)), QueueStore.forChunks(folder.resolve("chunk-queue.txt")).load());

        // A line without the time and a line whose time is not a number are both skipped, which
        // leaves an empty ledger.
        Files.write(folder.resolve("bad.txt"), List.of("minecraft:overworld 1 2", "minecraft:overworld 1 2 notmillis"));
        assertEquals(0, LedgerStore.forRegions(folder.resolve("bad.txt")).load().size());
    }

    @Test
    void theBackupManifestReadsBackWhatWasCaptured() throws IOException {
        Path world = folder.resolve("world");
        // DIM-1 is the nether's folder inside the world, so the nether key below maps to this
        // file.
        Files.createDirectories(world.resolve("DIM-1/region"));
        Files.write(world.resolve("DIM-1/region/r.-2.-3.mca"), new byte[5000]);
        BackupStore store = new BackupStore(folder.resolve("backups"), world, 2);
        BackupStore.Session session = store.begin();
        RegionKey region = new RegionKey(Dim.NETHER, -2, -3);
        // The 1234 and the chunk entry are ledger values from before the update. Chunk -64 -96
        // lies in region -2 -3 (-64 / 32, -96 / 32), which is the region captured.
        session.capture(region, 1234, Map.of(new ChunkKey(Dim.NETHER, -64, -96), 99L));
        BackupStore.Snapshot snapshot = session.commit();
        // Only the region file existed, so one file of 5000 bytes is counted; the absent poi and
        // entities files add nothing.
        assertEquals(1, snapshot.regions());
        assertEquals(1, snapshot.files());
        assertEquals(5000, snapshot.bytes());
        assertNull(store.begin().commit(), "a session with no region leaves no snapshot");
        assertEquals(1, store.list().size());

        // Both files now differ from the capture: the region file shrinks, and a poi file appears
        // that did not exist then.
        Files.write(world.resolve("DIM-1/region/r.-2.-3.mca"), new byte[10]);
        Files.createDirectories(world.resolve("DIM-1/poi"));
        Files.write(world.resolve("DIM-1/poi/r.-2.-3.mca"), new byte[10]);
        BackupStore.RestoreResult restored = store.restore(snapshot.id());
        assertTrue(restored.ok(), restored.errors().toString());
        // The restore hands back the ledger values that were captured, for the caller to put back.
        assertEquals(Map.of(region, 1234L), restored.ledgerBefore());
        assertEquals(Map.of(new ChunkKey(Dim.NETHER, -64, -96), 99L), restored.chunkLedgerBefore());
        assertEquals(5000, Files.size(world.resolve("DIM-1/region/r.-2.-3.mca")));
        // A file that was absent at capture time is deleted by the restore and counted in
        // filesDeleted.
        assertFalse(Files.exists(world.resolve("DIM-1/poi/r.-2.-3.mca")));
        assertEquals(1, restored.filesDeleted());
    }

    @Test
    void configReadsLooseValuesAndFillsInMissingDefaults() throws IOException {
        Path file = folder.resolve("config/regioncast.properties");
        Files.createDirectories(file.getParent());
        // Each line tests one rule. A padded key and value are trimmed, a negative backup_keep
        // becomes 0, and yes is not read as true. A bad port falls back to 25575, and a value may
        // itself hold = after the first one.
        Files.write(file, List.of("# mine", " permission_level = 2 ", "backup_keep=-5", "require_empty=yes",
                "rcon_port=abc", "rcon_host=localhost", "rcon_password=a=b", "=nothing"));
        RegionCastConfig config = RegionCastConfig.loadOrCreate(file);
        assertEquals(2, config.permissionLevel());
        assertEquals(0, config.backupKeep());
        assertFalse(config.requireEmpty());
        assertEquals(25575, config.rconPort());
        assertEquals("a=b", config.rconPassword());
        assertTrue(config.hasRcon());
        // The restart warning time was not set, so its default of 10 applies.
        assertEquals(10, config.restartWarningSeconds());
        String written = Files.readString(file);
        // Settings missing from the file are written back into it with their defaults.
        assertTrue(written.contains("source_world=../source_world") && written.contains("backup_dir=../regioncast-backups"), written);
        // A file that does not exist yet is created with the defaults.
        assertEquals(RegionCastConfig.DEFAULT_BACKUP_KEEP, RegionCastConfig.loadOrCreate(folder.resolve("new.properties")).backupKeep());
    }

    @Test
    void keysPlaceNegativeBlocksAndNamesInTheRightRegion() {
        assertEquals(new RegionKey(Dim.END, -3, 4), RegionKey.parse(Dim.END, "r.-3.4.mca"));
        // r.1.2.3.mca has an extra part and r..4.mca an empty one, so both parse to null.
        assertNull(RegionKey.parse(Dim.END, "r.1.2.3.mca"));
        assertNull(RegionKey.parse(Dim.END, "r..4.mca"));
        // Block -513 is region -2 (-513 / 512 = -1.002, floored), and block -1 is region -1.
        assertEquals(new RegionKey(Dim.OVERWORLD, -2, -1), RegionKey.ofBlock(Dim.OVERWORLD, -513, -1));
        ChunkKey chunk = ChunkKey.ofBlock(Dim.OVERWORLD, -17, 40);
        // Block -17 is chunk -2 (-17 / 16 = -1.06, floored), and block 40 is chunk 2.
        assertEquals(new ChunkKey(Dim.OVERWORLD, -2, 2), chunk);
        // Turning the chunk into its region and its index within that region, then back again,
        // gives the same key.
        assertEquals(chunk, ChunkKey.ofIndex(chunk.region(), chunk.indexInRegion()));
    }
}
