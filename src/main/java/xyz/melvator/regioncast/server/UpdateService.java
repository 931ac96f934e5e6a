package xyz.melvator.regioncast.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.melvator.regioncast.anvil.ChunkCopier;
import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.ChunkMask;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionStatus;
import xyz.melvator.regioncast.model.SyncLedger;
import xyz.melvator.regioncast.net.RegionStatePayload;
import xyz.melvator.regioncast.sync.BackupStore;
import xyz.melvator.regioncast.sync.CopyResult;
import xyz.melvator.regioncast.sync.LedgerStore;
import xyz.melvator.regioncast.sync.QueueStore;
import xyz.melvator.regioncast.sync.RconClient;
import xyz.melvator.regioncast.sync.RegionCopier;
import xyz.melvator.regioncast.sync.RegionScanner;

/**
 * Compares the source world against the ledger, keeps the queue, and runs the
 * guarded copy or a backup restore.
 */
public final class UpdateService {

    public static final String RESTART_MARKER = "[RegionCast] RESTART_REQUESTED";

    private static final Logger LOGGER = LoggerFactory.getLogger("RegionCast");

    private final RegionCastConfig config;
    private final RegionScanner sourceScanner;
    private final RegionCopier copier;
    private final LedgerStore<RegionKey> ledgerStore;
    private final LedgerStore<ChunkKey> chunkLedgerStore;
    private final QueueStore<RegionKey> queueStore;
    private final QueueStore<ChunkKey> chunkQueueStore;
    private final BackupStore backups;
    private final SyncLedger<RegionKey> ledger;
    private final SyncLedger<ChunkKey> chunkLedger;
    private final ChunkCopier chunkCopier;

    /** Whole regions asked to pull, waiting for the next run. */
    private final Set<RegionKey> queue = new LinkedHashSet<>();

    /** Loose chunks asked to pull, waiting for the next run. */
    private final Set<ChunkKey> chunkQueue = new LinkedHashSet<>();

    /** The last source state we looked at, one map per dimension. */
    private Map<Dim, Map<RegionKey, Long>> lastScan = new EnumMap<>(Dim.class);

    private String lastReport = "";
    private boolean updatePending;
    /** The id of the backup to put back instead of a sync running, if any. */
    private String restorePending;

    public UpdateService(
            RegionCastConfig config, RegionCastPaths paths) throws IOException {
        this.config = config;
        this.sourceScanner = new RegionScanner(paths.sourceWorld());
        this.copier = new RegionCopier(paths.sourceWorld(), paths.destinationWorld());
        this.chunkCopier = new ChunkCopier(paths.sourceWorld(), paths.destinationWorld(), paths.workDir());
        this.ledgerStore = LedgerStore.forRegions(paths.ledgerFile());
        this.ledger = ledgerStore.load();
        this.chunkLedgerStore = LedgerStore.forChunks(paths.chunkLedgerFile());
        this.chunkLedger = chunkLedgerStore.load();
        this.queueStore = QueueStore.forRegions(paths.queueFile());
        this.chunkQueueStore = QueueStore.forChunks(paths.chunkQueueFile());
        this.backups = new BackupStore(
                paths.backupDir(), paths.destinationWorld(), config.backupKeep());

        // The saved queues are reloaded so pulls queued before a restart still run.
        queue.addAll(queueStore.load());
        chunkQueue.addAll(chunkQueueStore.load());
        LOGGER.info(
                "Ledger loaded with {} region(s) and {} loose chunk(s)", ledger.size(), chunkLedger.size());
        if (!queue.isEmpty() || !chunkQueue.isEmpty()) {
            LOGGER.info(
                    "Picked the queue back up with {} region(s) and {} chunk(s) still in it",
                    queue.size(),
                    chunkQueue.size());
        }
        if (backups.enabled()) {
            LOGGER.info(
                    "Keeping the last {} update(s) undoable in {}",
                    backups.keep(),
                    paths.backupDir());
        } else {
            LOGGER.warn("Backups are off (backup_keep=0): an update cannot be taken back");
        }
    }

    public RegionCastConfig config() {
        return config;
    }

    public Path sourceWorld() {
        return copier.sourceWorld();
    }

    /**
     * Why the source cannot be read right now, or {@code null} if it can.
     *
     * <p>If the source world folder is gone or holds no region files at all,
     * every region would look removed from the source, and a pull would delete
     * every synced region here. A source that has not been created yet looks the
     * same and is refused just the same.
     */
    public String sourceProblem() {
        Path world = copier.sourceWorld();
        if (!Files.isDirectory(world)) {
            return "the source world is not there: " + world;
        }
        try {
            // A missing or empty source is refused because every region would otherwise look
            // removed.
            if (!sourceScanner.hasAnyRegion()) {
                return "the source world holds no region files at all, so it is not being read properly"
                        + " (a mount that went away looks like this): " + world;
            }
        } catch (IOException e) {
            return "the source world cannot be read: " + e.getMessage();
        }
        return null;
    }

    public boolean sourceAvailable() {
        return sourceProblem() == null;
    }

    // --- scanning ------------------------------------------------------------

    /** Rescan the source and return one entry per region that is not in sync. */
    public synchronized List<RegionStatePayload.Entry> refresh() throws IOException {
        // The new scan is built in full before it replaces lastScan, so an IOException partway
        // leaves the previous scan in use.
        Map<Dim, Map<RegionKey, Long>> scan = new EnumMap<>(Dim.class);
        for (Dim dim : Dim.values()) {
            scan.put(dim, sourceScanner.scan(dim));
        }
        this.lastScan = scan;
        return buildEntries();
    }

    /** The current entries from the last scan, without rereading any disk. */
    public synchronized List<RegionStatePayload.Entry> entries() {
        return buildEntries();
    }

    private List<RegionStatePayload.Entry> buildEntries() {
        List<RegionStatePayload.Entry> entries = new ArrayList<>();
        Set<RegionKey> seen = new LinkedHashSet<>();

        // The map for each dimension comes from scanning that dimension, so a region is expected
        // to appear in only one of them.
        for (Map.Entry<Dim, Map<RegionKey, Long>> perDim : lastScan.entrySet()) {
            for (Map.Entry<RegionKey, Long> found : perDim.getValue().entrySet()) {
                RegionKey region = found.getKey();
                seen.add(region);
                RegionStatus status = ledger.status(region, found.getValue());
                if (status != RegionStatus.IN_SYNC) {
                    entries.add(new RegionStatePayload.Entry(region, status));
                }
            }
        }
        // Regions that were cast in before but are gone now, surfaced only for
        // dimensions where the scan found something (so an empty source never
        // implies mass-GONE, see the guard above).
        for (RegionKey known : ledger.known()) {
            if (seen.contains(known)) {
                continue;
            }
            // A known region missing from the scan is reported as GONE only when its dimension
            // scanned non-empty. A dimension that scanned empty, or was never scanned, reports
            // none.
            Map<RegionKey, Long> perDim = lastScan.get(known.dim());
            if (perDim != null && !perDim.isEmpty()) {
                entries.add(new RegionStatePayload.Entry(known, RegionStatus.GONE));
            }
        }
        return entries;
    }

    /**
     * Regions with loosely copied chunks, and which of those chunks are older
     * than the source region in the last scan.
     */
    public synchronized List<RegionStatePayload.Partial> partials() {
        Map<RegionKey, ChunkMask> copied = new LinkedHashMap<>();
        Map<RegionKey, ChunkMask> stale = new LinkedHashMap<>();
        for (Map.Entry<ChunkKey, Long> entry : chunkLedger.asMap().entrySet()) {
            RegionKey region = entry.getKey().region();
            copied.computeIfAbsent(region, k -> new ChunkMask()).set(entry.getKey());
            // A region absent from the last scan gives source time 0, so its chunks never count as
            // stale. A chunk recorded at 1000 is stale once the scan shows 1500.
            if (sourceTimeOf(region) > entry.getValue()) {
                stale.computeIfAbsent(region, k -> new ChunkMask()).set(entry.getKey());
            }
        }
        List<RegionStatePayload.Partial> partials = new ArrayList<>(copied.size());
        for (Map.Entry<RegionKey, ChunkMask> entry : copied.entrySet()) {
            partials.add(new RegionStatePayload.Partial(
                    entry.getKey(), entry.getValue(), stale.getOrDefault(entry.getKey(), new ChunkMask())));
        }
        return partials;
    }

    private long sourceTimeOf(RegionKey region) {
        Map<RegionKey, Long> perDim = lastScan.get(region.dim());
        // Returns 0 both before the first refresh and for regions the scan did not find.
        return perDim == null ? 0 : perDim.getOrDefault(region, 0L);
    }

    // --- the queue -------------------------------------------------------------

    public synchronized List<RegionKey> queued() {
        // Returns a copy, so callers never see later changes to the queue.
        return List.copyOf(queue);
    }

    public synchronized String lastReport() {
        return lastReport;
    }

    public synchronized boolean isUpdatePending() {
        return updatePending;
    }

    /** Was an update or a restore scheduled and still waiting to run? */
    public synchronized boolean hasPendingWork() {
        return updatePending || restorePending != null;
    }

    public BackupStore backups() {
        return backups;
    }

    /** The backups there are to restore. */
    public List<BackupStore.Snapshot> snapshots() {
        return backups.list();
    }

    public synchronized List<ChunkKey> queuedChunks() {
        return List.copyOf(chunkQueue);
    }

    /**
     * Queue whole regions. Any loose chunks of those regions are dropped, a
     * whole region copy carries them and copying them again would be work done
     * twice.
     */
    public synchronized void add(List<RegionKey> regions) {
        queue.addAll(regions);
        // Loose chunks of a region queued whole are dropped from the chunk queue.
        regions.forEach(region -> chunkQueue.removeIf(chunk -> chunk.region().equals(region)));
        saveQueue();
    }

    public synchronized void remove(List<RegionKey> regions) {
        regions.forEach(queue::remove);
        saveQueue();
    }

    /** Queue loose chunks. A chunk inside a region already queued is ignored. */
    public synchronized void addChunks(List<ChunkKey> chunks) {
        for (ChunkKey chunk : chunks) {
            // Only the region queue is checked. A region queued later by add removes these chunks
            // again.
            if (!queue.contains(chunk.region())) {
                chunkQueue.add(chunk);
            }
        }
        saveQueue();
    }

    public synchronized void removeChunks(List<ChunkKey> chunks) {
        chunks.forEach(chunkQueue::remove);
        saveQueue();
    }

    public synchronized void clear() {
        queue.clear();
        chunkQueue.clear();
        saveQueue();
    }

    private void saveQueue() {
        try {
            queueStore.save(queue);
            chunkQueueStore.save(chunkQueue);
        } catch (IOException e) {
            // A failed save is logged, not thrown. The queue in memory stays correct until a
            // restart.
            LOGGER.error("Could not save the queue, it will not survive a restart", e);
        }
    }

    /**
     * Anything that stops a pull from going ahead, or {@code null} if nothing
     * does.
     */
    public synchronized String whyNotReady() {
        if (queue.isEmpty() && chunkQueue.isEmpty()) {
            return "the queue is empty";
        }
        String problem = sourceProblem();
        if (problem != null) {
            return problem;
        }
        // A throwaway "list" command only proves the server answers RCON before a run that needs
        // it to hold saves.
        if (config.hasRcon()) {
            // Make sure the source server answers over RCON.
            try (RconClient rcon = RconClient.connect(
                    config.rconHost(), config.rconPort(), config.rconPassword(), config.rconTimeoutMillis())) {
                rcon.command("list");
            } catch (IOException e) {
                return "cannot reach the source server over RCON: " + e.getMessage();
            }
        }
        return null;
    }

    // --- the update ------------------------------------------------------------

    /** Mark an update as scheduled: the next run will carry it out. */
    public synchronized void arm() {
        // An update and a restore are never both scheduled. Arming one clears the other.
        updatePending = true;
        restorePending = null;
    }

    /**
     * Schedule a backup to be put back instead of a sync running. Returns why it
     * cannot be, or {@code null} when it is scheduled.
     */
    public synchronized String armRestore(String snapshotId) {
        boolean exists =
                backups.list().stream().anyMatch(snapshot -> snapshot.id().equals(snapshotId));
        if (!exists) {
            return "there is no backup called " + snapshotId;
        }
        // A snapshot id is accepted only if backups.list() shows it now. The backup is not checked
        // again when runRestore runs.
        restorePending = snapshotId;
        updatePending = false;
        return null;
    }

    public synchronized String restorePending() {
        return restorePending;
    }

    /**
     * Runs the scheduled restore, or otherwise the update. Returns the final
     * report line, or "" if nothing was queued.
     */
    public synchronized String runPending() {
        // A scheduled restore takes the place of the update. The queue stays in place for a later
        // run.
        if (restorePending != null) {
            return runRestore();
        }
        return runUpdate();
    }

    private String runUpdate() {
        // The scheduled flag is consumed even when the queue is empty or the source check refuses
        // the run.
        updatePending = false;
        if (queue.isEmpty() && chunkQueue.isEmpty()) {
            return "";
        }
        // Refuse before a single file is touched: an empty or missing source would
        // otherwise make every region here look cast out and get deleted below.
        String problem = sourceProblem();
        if (problem != null) {
            // The queue is left as it is, so the same work runs once the source is readable again.
            this.lastReport = "update skipped, " + problem;
            LOGGER.error("RegionCast: {}", this.lastReport);
            LOGGER.error("  the queue was kept, nothing was copied and nothing was deleted");
            return this.lastReport;
        }
        // The region list is copied from the queue so the loop works over a fixed list.
        List<RegionKey> regions = List.copyOf(queue);
        // Loose chunks are grouped by region, so each region is backed up once before its chunks
        // are copied.
        Map<RegionKey, Set<ChunkKey>> looseChunks = ChunkCopier.byRegion(chunkQueue);
        LOGGER.info(
                "Copying {} region(s) and {} chunk(s) from {}",
                regions.size(),
                chunkQueue.size(),
                copier.sourceWorld());

        // A null session means this run has no backup. From here on, capture lets every region
        // through and closeSnapshot does nothing.
        BackupStore.Session snapshot = openSnapshot();

        boolean savingHeld = holdSourceSaves();
        int ok = 0;
        int failed = 0;
        int chunksCopied = 0;
        int removed = 0;
        int chunksRemoved = 0;
        try {
            // Whole regions first.
            for (RegionKey region : regions) {
                // The backup is taken before the copy. A region whose backup fails counts as
                // failed and is never written over.
                if (!capture(snapshot, region)) {
                    failed++;
                    continue;
                }
                CopyResult result = copier.copy(region);
                if (result.ok()) {
                    // A copy that removed files and copied none means the source no longer has the
                    // region and it was deleted here. It is counted as removed, not updated; a region
                    // with no files on either side counts as neither.
                    if (result.filesCopied() > 0) {
                        ok++;
                    } else if (result.wasDeletion()) {
                        removed++;
                    }
                    // Record the source time the copy reported; without one the
                    // region is dropped from the ledger.
                    if (result.sourceModifiedMillis() > 0) {
                        ledger.record(region, result.sourceModifiedMillis());
                    } else {
                        ledger.forget(region);
                    }
                    // A whole copy carries every chunk that was in it, so there is
                    // nothing left to remember about loose chunks inside it.
                    forgetChunksOf(region);
                    LOGGER.info(
                            "  {} copied {} deleted {}",
                            region,
                            result.filesCopied(),
                            result.filesDeleted());
                } else {
                    failed++;
                    LOGGER.error("  {} FAILED: {}", region, result.error());
                }
            }

            // Loose chunks, grouped by region. Chunks of regions that were taken
            // whole above are skipped, the whole copy already carried them.
            for (Map.Entry<RegionKey, Set<ChunkKey>> entry : looseChunks.entrySet()) {
                RegionKey region = entry.getKey();
                // The queue still holds every region taken whole at this point, because it is
                // cleared only after both loops. That lets this check skip chunks the whole copy
                // above already carried.
                if (queue.contains(region)) {
                    continue;
                }
                if (!capture(snapshot, region)) {
                    failed++;
                    continue;
                }
                ChunkCopier.Result result = copyChunks(region, entry.getValue());
                chunksCopied += result.chunksCopied();
                chunksRemoved += result.chunksDeleted();
                if (!result.ok()) {
                    failed++;
                }
            }
        } finally {
            // Saving is turned back on before the backup is committed, so the source is not left
            // without saves while the backup folder is written.
            if (savingHeld) {
                releaseSourceSaves();
            }
            closeSnapshot(snapshot);
        }

        saveLedger();

        // Regions and chunks that failed or were skipped leave the queue as well, so they must be
        // queued again to be retried. The queue is kept only when the source check above refused
        // the run.
        queue.clear();
        chunkQueue.clear();
        saveQueue();

        this.lastReport = describe(ok, chunksCopied, removed, chunksRemoved, failed);
        LOGGER.info("RegionCast: {}", lastReport);
        return lastReport;
    }

    /**
     * Copy some chunks out of one region and record them.
     *
     * <p>They are recorded against the source region's mtime as it was read
     * before the copy started. When that time cannot be read, the chunks are
     * forgotten in the ledger instead.
     */
    private ChunkCopier.Result copyChunks(RegionKey region, Set<ChunkKey> chunks) {
        // The source time is read before the copy. If the source writes during the copy, the
        // recorded time is older than the file, so these chunks show as stale at the next scan
        // rather than looking current.
        long sourceModified = sourceRegionTime(region);
        ChunkCopier.Result result = chunkCopier.copy(region, chunks);
        // The chunks are recorded only when the copy had no errors; otherwise they are forgotten,
        // so none of them looks current.
        for (ChunkKey chunk : chunks) {
            if (sourceModified > 0 && result.ok()) {
                chunkLedger.record(chunk, sourceModified);
            } else {
                chunkLedger.forget(chunk);
            }
        }
        for (String error : result.errors()) {
            LOGGER.error("  {} chunk FAILED: {}", region, error);
        }
        LOGGER.info(
                "  {} chunks copied {} cleared {}",
                region,
                result.chunksCopied(),
                result.chunksDeleted());
        return result;
    }

    private long sourceRegionTime(RegionKey region) {
        try {
            return sourceScanner.modifiedTime(region);
        } catch (IOException e) {
            return 0;
        }
    }

    /** The chunks recorded for one region, as the snapshot needs to remember them. */
    private Map<ChunkKey, Long> chunksRecordedIn(RegionKey region) {
        Map<ChunkKey, Long> inside = new LinkedHashMap<>();
        for (Map.Entry<ChunkKey, Long> entry : chunkLedger.asMap().entrySet()) {
            if (entry.getKey().region().equals(region)) {
                inside.put(entry.getKey(), entry.getValue());
            }
        }
        return inside;
    }

    private void forgetChunksOf(RegionKey region) {
        List<ChunkKey> inside = chunkLedger.known().stream()
                .filter(chunk -> chunk.region().equals(region))
                .toList();
        inside.forEach(chunkLedger::forget);
    }

    private static String describe(int regions, int chunks, int regionsRemoved, int chunksRemoved, int failed) {
        StringBuilder text = new StringBuilder();
        // The region count is shown when regions were copied or no chunks were. For example, (0,0)
        // gives "0 region(s) updated", (0,3) gives "3 chunk(s) updated", and (2,3) gives "2
        // region(s) and 3 chunk(s) updated".
        if (regions > 0 || chunks == 0) {
            text.append(regions).append(" region(s)");
        }
        if (chunks > 0) {
            if (!text.isEmpty()) {
                text.append(" and ");
            }
            text.append(chunks).append(" chunk(s)");
        }
        text.append(" updated");
        // Deletions come from copies that removed files and copied none, or from cleared
        // chunks, as reported by the copiers.
        if (regionsRemoved > 0 || chunksRemoved > 0) {
            text.append(", ");
            if (regionsRemoved > 0) {
                text.append(regionsRemoved).append(" region(s)");
            }
            if (chunksRemoved > 0) {
                if (regionsRemoved > 0) {
                    text.append(" and ");
                }
                text.append(chunksRemoved).append(" chunk(s)");
            }
            text.append(" DELETED here, the source no longer has them");
        }
        if (failed > 0) {
            text.append(", ").append(failed).append(" failed, see the log");
        }
        return text.toString();
    }

    private String runRestore() {
        String id = restorePending;
        // Cleared before the restore runs, so a restore that fails is not tried again on the next
        // run.
        restorePending = null;
        LOGGER.info("Restoring backup {}", id);

        // The restore hands back the ledger entries as they were when the backup
        // was taken, so the ledger is put back along with the files.
        BackupStore.RestoreResult result = backups.restore(id);

        // A value of zero or less means the region had no ledger entry when the backup was taken,
        // so it is forgotten rather than recorded.
        for (Map.Entry<RegionKey, Long> entry : result.ledgerBefore().entrySet()) {
            if (entry.getValue() > 0) {
                ledger.record(entry.getKey(), entry.getValue());
            } else {
                ledger.forget(entry.getKey());
            }
            // Chunk entries for each restored region are forgotten first, and then the chunk
            // ledger from the backup is recorded below. The other order would wipe the entries
            // just put back.
            forgetChunksOf(entry.getKey());
        }
        result.chunkLedgerBefore().forEach(chunkLedger::record);
        saveLedger();

        this.lastReport = result.ok()
                ? "restored " + result.regions() + " region(s) from backup " + id
                : "restored " + result.regions() + " region(s) from " + id + " with "
                        + result.errors().size() + " problem(s), see the log";
        for (String error : result.errors()) {
            LOGGER.error("  restore: {}", error);
        }
        LOGGER.info(
                "RegionCast: {} ({} file(s) put back, {} removed)",
                lastReport,
                result.filesRestored(),
                result.filesDeleted());
        return lastReport;
    }

    /** Open a backup folder, or give up on backing up rather than block the sync. */
    private BackupStore.Session openSnapshot() {
        try {
            // A failure here is caught by openSnapshot, and the update then runs without a backup.
            return backups.begin();
        } catch (IOException e) {
            LOGGER.error("Could not open a backup folder, this update will NOT be undoable", e);
            return null;
        }
    }

    /**
     * Save one region aside before it changes. A region that cannot be backed up
     * is NOT copied, it is left out rather than written over.
     */
    private boolean capture(BackupStore.Session snapshot, RegionKey region) {
        // With no backup session every region goes ahead unprotected, as openSnapshot already
        // warned.
        if (snapshot == null) {
            return true;
        }
        try {
            // The backup also stores this region's region-ledger time and its loose-chunk records,
            // so runRestore can put the ledger back along with the files.
            snapshot.capture(region, ledger.lastCopiedSourceTime(region), chunksRecordedIn(region));
            return true;
        } catch (IOException e) {
            LOGGER.error("  {} SKIPPED: could not back it up first: {}", region, e.getMessage());
            return false;
        }
    }

    private void closeSnapshot(BackupStore.Session snapshot) {
        if (snapshot == null) {
            return;
        }
        try {
            // A null result means no backup was written, and nothing is logged.
            BackupStore.Snapshot written = snapshot.commit();
            if (written != null) {
                LOGGER.info(
                        "Backup {} holds {} region(s), {}",
                        written.id(),
                        written.regions(),
                        written.sizeText());
            }
        } catch (IOException e) {
            LOGGER.error("Could not finish the backup, it may not be restorable", e);
        }
    }

    /**
     * Same rule as saveQueue: a failed ledger save is only logged, so after a restart synced
     * regions show as out of date.
     */
    private void saveLedger() {
        try {
            ledgerStore.save(ledger);
            chunkLedgerStore.save(chunkLedger);
        } catch (IOException e) {
            LOGGER.error("Could not save the ledger, regions will look out of date again", e);
        }
    }

    /**
     * Hold source saving while we copy: without it, a region could be rewritten
     * mid-copy and we would keep a half-updated mix of before and after. Once
     * saving is held, {@link #releaseSourceSaves} turns it back on after the copy.
     */
    private boolean holdSourceSaves() {
        if (!config.hasRcon()) {
            LOGGER.warn("No RCON configured: copying while the source may be writing");
            return false;
        }
        // Returns false on an RCON failure before save-off was sent, so the finally block in
        // runUpdate never sends save-on for a hold that did not happen. Once save-off was sent it
        // returns true, even when the flush fails, so save-on still follows.
        boolean savesOff = false;
        try (RconClient rcon = RconClient.connect(
                config.rconHost(), config.rconPort(), config.rconPassword(), config.rconTimeoutMillis())) {
            // save-off comes first so nothing new is written during the copy. The flush then
            // writes out what the source still held in memory, so the copy sees the latest state.
            rcon.command("save-off");
            savesOff = true;
            rcon.command("save-all flush");
            LOGGER.info("Source saving held");
            return true;
        } catch (IOException e) {
            LOGGER.error("Could not hold the source's saves, copying anyway: {}", e.getMessage());
            return savesOff;
        }
    }

    /**
     * Leaving the source with saving switched off means its world never saves
     * again, so try several times before shouting for the operator's attention.
     */
    private void releaseSourceSaves() {
        // Each attempt opens a new connection, because a failed one is closed by
        // try-with-resources.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try (RconClient rcon = RconClient.connect(
                    config.rconHost(), config.rconPort(), config.rconPassword(), config.rconTimeoutMillis())) {
                rcon.command("save-on");
                LOGGER.info("Source saving restored");
                return;
            } catch (IOException e) {
                LOGGER.error("save-on attempt {} of 3 failed: {}", attempt, e.getMessage());
            }
        }
        LOGGER.error("COULD NOT RESTORE SAVING ON THE SOURCE SERVER. Run save-on there by hand.");
    }

    // --- accessors -------------------------------------------------------------

    public synchronized SyncLedger<RegionKey> ledger() {
        return ledger;
    }

    /**
     * Returns a read-only view, so later changes to the queue show through it.
     */
    public synchronized Set<RegionKey> queueView() {
        return Collections.unmodifiableSet(queue);
    }
}
