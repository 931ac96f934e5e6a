/*
 * Carries the server's view of region sync state to a client. That covers per-region statuses, the
 * queued regions and chunks, partly copied regions with two chunk masks each, a report string, a
 * capped list of backup snapshots, and a flag asking the client to open its map. The static
 * readRegion, writeRegion, readChunk and writeChunk helpers also serve RegionCommandPayload, so
 * both payloads share one key layout. write and the buffer constructor must handle fields in the
 * same order, and partials and backups are capped on both sides.
 */
package xyz.melvator.regioncast.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.ChunkMask;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionStatus;
import xyz.melvator.regioncast.sync.BackupStore;

public record RegionStatePayload(List<RegionStatePayload.Entry> entries, List<RegionKey> queued,
                                 List<ChunkKey> queuedChunks,
                                 List<RegionStatePayload.Partial> partials, String report,
                                 List<BackupStore.Snapshot> backups, boolean openMap)
        implements class_8710 {

    public record Entry(RegionKey region, RegionStatus status) {}

    public record Partial(RegionKey region, ChunkMask copied, ChunkMask stale) {}

    /**
     * Applied both when writing and when reading, so a longer list loses its tail instead of
     * failing; for example, 5000 partials send only the first 4096.
     */
    private static final int MAX_PARTIALS = 4096;

    private static final int MAX_BACKUPS = 64;

    public static final class_8710.class_9154<RegionStatePayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("regioncast", "region_state_v2"));

    public static final class_9139<class_2540, RegionStatePayload> CODEC =
            class_8710.method_56484(RegionStatePayload::write, RegionStatePayload::new);

    /**
     * Convenience form that leaves openMap false; only the canonical seven-argument construction
     * can set it.
     */
    public RegionStatePayload(List<Entry> entries, List<RegionKey> queued,
                              List<ChunkKey> queuedChunks, List<Partial> partials,
                              String report, List<BackupStore.Snapshot> backups) {
        this(entries, queued, queuedChunks, partials, report, backups, false);
    }

    private RegionStatePayload(class_2540 buf) {
        // Arguments evaluate left to right, giving the exact order write emits: entries, queued
        // regions, queued chunks, partials, report, backups, then the openMap flag.
        this(readEntries(buf), readRegions(buf), readChunks(buf), readPartials(buf),
                buf.method_19772(), readBackups(buf), buf.readBoolean());
    }

    private static List<ChunkKey> readChunks(class_2540 buf) {
        int n = buf.method_10816();
        // Caps only the initial capacity; all n chunks are still read.
        List<ChunkKey> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) list.add(readChunk(buf));
        return list;
    }

    private static List<Partial> readPartials(class_2540 buf) {
        // Clamping the count here mirrors write, which never sends more than MAX_PARTIALS.
        int n = Math.min(buf.method_10816(), MAX_PARTIALS);
        List<Partial> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            list.add(new Partial(readRegion(buf), readMask(buf), readMask(buf)));
        return list;
    }

    private static ChunkMask readMask(class_2540 buf) {
        // Reads a fixed ChunkMask.LONGS longs with no length prefix, so writeMask must emit masks
        // of exactly that length or every later field shifts.
        long[] bits = new long[ChunkMask.LONGS];
        for (int i = 0; i < bits.length; i++) bits[i] = buf.readLong();
        return new ChunkMask(bits);
    }

    private static void writeMask(class_2540 buf, ChunkMask mask) {
        for (long l : mask.bits()) buf.method_52974(l);
    }

    static ChunkKey readChunk(class_2540 buf) {
        Dim dim = Dim.byIndex(buf.readByte());
        // The dimension index byte comes first, then x, then z; writeChunk emits the same order,
        // as do readRegion and writeRegion.
        return new ChunkKey(dim, buf.method_10816(), buf.method_10816());
    }

    static void writeChunk(class_2540 buf, ChunkKey chunk) {
        buf.method_52997(chunk.dim().index());
        buf.method_10804(chunk.x());
        buf.method_10804(chunk.z());
    }

    private static List<BackupStore.Snapshot> readBackups(class_2540 buf) {
        int n = Math.min(buf.method_10816(), MAX_BACKUPS);
        List<BackupStore.Snapshot> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Snapshot fields are read in write's order: id under the same bound 64, taken time,
            // region count, file count, then byte total.
            list.add(new BackupStore.Snapshot(buf.method_10800(64), buf.readLong(),
                    buf.method_10816(), buf.method_10816(), buf.readLong()));
        }
        return list;
    }

    private static List<Entry> readEntries(class_2540 buf) {
        int n = buf.method_10816();
        List<Entry> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) {
            RegionKey region = readRegion(buf);
            int ordinal = buf.readByte();
            // A status ordinal outside the known range, including one from a negative byte, falls
            // back to STALE rather than failing the decode.
            RegionStatus status = ordinal < 0 || ordinal >= RegionStatus.values().length
                    ? RegionStatus.STALE : RegionStatus.values()[ordinal];
            list.add(new Entry(region, status));
        }
        return list;
    }

    private static List<RegionKey> readRegions(class_2540 buf) {
        int n = buf.method_10816();
        List<RegionKey> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) list.add(readRegion(buf));
        return list;
    }

    static RegionKey readRegion(class_2540 buf) {
        Dim dim = Dim.byIndex(buf.readByte());
        return new RegionKey(dim, buf.method_10816(), buf.method_10816());
    }

    static void writeRegion(class_2540 buf, RegionKey region) {
        buf.method_52997(region.dim().index());
        buf.method_10804(region.x());
        buf.method_10804(region.z());
    }

    private void write(class_2540 buf) {
        buf.method_10804(entries.size());
        for (Entry entry : entries) {
            writeRegion(buf, entry.region());
            buf.method_52997(entry.status().ordinal());
        }
        buf.method_10804(queued.size());
        for (RegionKey region : queued) writeRegion(buf, region);
        buf.method_10804(queuedChunks.size());
        for (ChunkKey chunk : queuedChunks) writeChunk(buf, chunk);
        // The count and the sublist use the same clamp, so the sent count matches the entries that
        // follow.
        int p = Math.min(partials.size(), MAX_PARTIALS);
        buf.method_10804(p);
        for (Partial partial : partials.subList(0, p)) {
            writeRegion(buf, partial.region());
            writeMask(buf, partial.copied());
            writeMask(buf, partial.stale());
        }
        buf.method_10814(report);
        // Backups are clamped the same way to MAX_BACKUPS.
        buf.method_10804(Math.min(backups.size(), MAX_BACKUPS));
        for (BackupStore.Snapshot snap : backups.subList(0, Math.min(backups.size(), MAX_BACKUPS))) {
            buf.method_10788(snap.id(), 64);
            buf.method_52974(snap.takenMillis());
            buf.method_10804(snap.regions());
            buf.method_10804(snap.files());
            buf.method_52974(snap.bytes());
        }
        // This is the last field, matched by the final readBoolean in the buffer constructor.
        buf.method_52964(openMap);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
