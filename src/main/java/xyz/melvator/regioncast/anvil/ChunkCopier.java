/*
 * Moves chosen chunks between worlds one region at a time. For each relative path that RegionPaths
 * gives for a region, the source file and the requested chunks' .mcc files are copied to a work
 * directory and opened there. Each requested chunk is then streamed into the destination file, or,
 * when the source lacks it, removed from the destination if present; a missing source file means
 * the chunks are only removed. byRegion groups loose chunk keys into the per-region sets that copy
 * expects. Failures are collected per file and per chunk into the Result instead of being thrown.
 */
package xyz.melvator.regioncast.anvil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2861;
import net.minecraft.class_9240;

import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionPaths;

/**
 * Copies single chunks, rather than whole region files, from the source world into the destination
 * world. Chunks missing from the source are removed from the destination.
 */
public final class ChunkCopier {

    /**
     * Passed to every open; one instance serves source, destination and work files.
     */
    private static final class_9240 INFO = new class_9240("regioncast", class_1937.field_25179, "chunk");

    private final Path sourceWorld;
    private final Path destinationWorld;
    /** Holds private copies of the source region files while they are read. */
    private final Path workDir;

    public ChunkCopier(Path sourceWorld, Path destinationWorld, Path workDir) {
        this.sourceWorld = sourceWorld;
        this.destinationWorld = destinationWorld;
        this.workDir = workDir;
    }

    /**
     * chunksCopied and chunksDeleted count distinct chunks. ok only says no error was recorded, so
     * the counts may be nonzero alongside errors.
     */
    public record Result(RegionKey region, int chunksCopied, int chunksDeleted, List<String> errors) {
        public boolean ok() {
            return errors.isEmpty();
        }
    }

    /**
     * Keeps insertion order and collapses duplicate keys. For example, c1 in A, c2 in B and c3 in
     * A give A with c1 and c3, then B with c2.
     */
    public static Map<RegionKey, Set<ChunkKey>> byRegion(Collection<ChunkKey> chunks) {
        Map<RegionKey, Set<ChunkKey>> grouped = new LinkedHashMap<>();
        for (ChunkKey chunk : chunks) {
            grouped.computeIfAbsent(chunk.region(), key -> new LinkedHashSet<>()).add(chunk);
        }
        return grouped;
    }

    public Result copy(RegionKey region, Set<ChunkKey> chunks) {
        // Counted by chunk, not by file, so a chunk copied in its region, poi and entities files counts once.
        Set<ChunkKey> copied = new LinkedHashSet<>();
        Set<ChunkKey> deleted = new LinkedHashSet<>();
        List<String> errors = new ArrayList<>();

        for (String relative : RegionPaths.of(region)) {
            Path from = sourceWorld.resolve(relative);
            Path to = destinationWorld.resolve(relative);

            if (!Files.isRegularFile(from)) {
                // No source file, so the requested chunks are removed from the destination.
                clearAll(to, chunks, deleted, errors, relative);
                continue;
            }

            Path work = null;
            try {
                // The destination's directory is created first, so open(to) has a folder to work
                // in even when the destination world lacks it.
                Files.createDirectories(to.getParent());
                work = toWorkFile(from, chunks);

                try (class_2861 source = open(work);
                        class_2861 destination = open(to)) {
                    for (ChunkKey chunk : chunks) {
                        class_1923 pos = new class_1923(chunk.x(), chunk.z());
                        // Caught per chunk, so one failing chunk is recorded and the rest of the
                        // file still goes through.
                        try {
                            if (source.method_21879(pos)) {
                                copyOne(source, destination, pos);
                                copied.add(chunk);
                            } else if (destination.method_21879(pos)) {
                                destination.method_31740(pos);
                                deleted.add(chunk);
                            }
                        } catch (IOException e) {
                            errors.add(relative + " " + chunk + ": " + e.getMessage());
                        }
                    }
                    // method_26981 runs after all chunks and before try-with-resources closes both
                    // files.
                    destination.method_26981();
                }
            } catch (IOException e) {
                errors.add(relative + ": " + e.getMessage());
            } finally {
                // Runs on success and on failure. work is null when the failure came before
                // toWorkFile returned, and clearWork then skips.
                clearWork(work);
            }
        }

        // A chunk deleted in one file but copied in another counts as copied only. For example, a
        // chunk copied into one file and removed from another gives chunksCopied 1 and
        // chunksDeleted 0.
        deleted.removeAll(copied);
        return new Result(region, copied.size(), deleted.size(), errors);
    }

    /**
     * Copies the region file into the work directory to read from there.
     *
     * <p>The external {@code .mcc} files of the requested chunks sit beside the region file, so they
     * are copied along with it.
     */
    private Path toWorkFile(Path from, Set<ChunkKey> chunks) throws IOException {
        Files.createDirectories(workDir);
        // The work copy keeps the source file name.
        Path work = workDir.resolve(from.getFileName().toString());
        Files.copy(from, work, StandardCopyOption.REPLACE_EXISTING);

        for (ChunkKey chunk : chunks) {
            // Chunk 33, -2 looks for c.33.-2.mcc. These files must land beside the work copy
            // because open passes the file's own directory as the second path, which for the work
            // copy is workDir.
            String external = "c." + chunk.x() + "." + chunk.z() + ".mcc";
            Path oversized = from.resolveSibling(external);
            if (Files.isRegularFile(oversized)) {
                Files.copy(oversized, workDir.resolve(external), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return work;
    }

    private void clearWork(Path work) {
        if (work == null) {
            return;
        }
        // Empties the whole work directory, including any .mcc copies, not only this region's
        // file.
        try (Stream<Path> files = Files.list(workDir)) {
            for (Path path : files.toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
            // Leftover work files are only copies and get replaced on the next copy.
        }
    }

    private static void copyOne(class_2861 source, class_2861 destination, class_1923 pos) throws IOException {
        try (DataInputStream in = source.method_21873(pos)) {
            // A null stream counts as nothing to copy, and the destination is left untouched for
            // that chunk.
            if (in == null) {
                return;
            }
            try (DataOutputStream out = destination.method_21881(pos)) {
                in.transferTo(out);
            }
        }
    }

    private void clearAll(Path to, Set<ChunkKey> chunks, Set<ChunkKey> deleted, List<String> errors, String relative) {
        // Without a destination file there is nothing to remove, and no error is recorded.
        if (!Files.isRegularFile(to)) {
            return;
        }
        try (class_2861 destination = open(to)) {
            for (ChunkKey chunk : chunks) {
                class_1923 pos = new class_1923(chunk.x(), chunk.z());
                if (destination.method_21879(pos)) {
                    destination.method_31740(pos);
                    deleted.add(chunk);
                }
            }
            destination.method_26981();
        } catch (IOException e) {
            errors.add(relative + ": " + e.getMessage());
        }
    }

    private static class_2861 open(Path file) throws IOException {
        // Source, destination and work files all open with the file's own directory as the second
        // path and false as the last argument.
        return new class_2861(INFO, file, file.getParent(), false);
    }
}
