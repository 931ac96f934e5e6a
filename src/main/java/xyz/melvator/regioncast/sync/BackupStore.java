package xyz.melvator.regioncast.sync;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionPaths;

/**
 * The backup snapshots that can undo a bad chunk sync.
 * 
 * 
 * <h2>Layout</h2>
 * 
 * <pre>
 * {id}/manifest.txt        what was copied and what the ledgers read before it
 * {id}/files/{region path} the destination files exactly as they were
 * </pre>
 * 
 * <p>
 * The manifest starts with a comment header and a {@code taken <epoch millis>}
 * line, followed by these entries.
 * 
 * <ul>
 * <li>{@code + <millis> <bytes> <path>} a file that was copied, saved under {@code files/}.</li>
 * <li>{@code - <path>} a file that did not exist before the sync.</li>
 * <li>{@code r <dim> <rx> <rz> <millis>} a region's ledger entry before the sync.</li>
 * <li>{@code c <dim> <cx> <cz> <millis>} a chunk's ledger entry before the sync.</li>
 * </ul>
 * 
 * <p>
 * Restoring copies the stored files back and returns the ledger entries from
 * before the sync.
 * 
 */
public final class BackupStore {

	/**
	 * Entry names inside a snapshot directory; list and restore only see a snapshot whose manifest
	 * sits under this exact name.
	 */
	static final String MANIFEST = "manifest.txt";
	static final String FILES = "files";

	private static final String HEADER = "# RegionCast backup. Restore it with /rc restore";
	private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
			.withZone(ZoneId.systemDefault());

	private final Path root;
	private final Path world;
	/**
	 * How many snapshots prune leaves in place; zero or less turns backups off entirely.
	 */
	private final int keep;

	public BackupStore(Path root, Path world, int keep) {
		this.root = root;
		this.world = world;
		this.keep = keep;
	}

	public Path root() {
		return root;
	}

	public boolean enabled() {
		return keep > 0;
	}

	public int keep() {
		return keep;
	}

	
	public record Snapshot(String id, long takenMillis, int regions, int files, long bytes) {

		
		public String when() {
			return DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault())
					.format(Instant.ofEpochMilli(takenMillis));
		}

		/** The stored file size as a short human readable string. */
		public String sizeText() {
			return BackupStore.sizeText(bytes);
		}
	}

	/** Formats a byte count as {@code "34 MB"} or {@code "1.2 GB"}. */
	public static String sizeText(long bytes) {
		// Anything from one GiB up prints with one decimal, so 1_610_612_736 bytes reads "1.5 GB".
		if (bytes >= 1_073_741_824L)
			return String.format("%.1f GB", bytes / 1_073_741_824.0);
		// Rounds up, so a 1 byte snapshot shows "1 MB" and an empty one "0 MB".
		return String.format("%.0f MB", Math.ceil(bytes / 1_048_576.0));
	}

	
	public record RestoreResult(String id, int regions, int filesRestored, int filesDeleted,
			Map<RegionKey, Long> ledgerBefore,
			Map<ChunkKey, Long> chunkLedgerBefore,
			List<String> errors) {

		public boolean ok() {
			return errors.isEmpty();
		}
	}

	
	public List<Snapshot> list() {
		if (!Files.isDirectory(root))
			return List.of();
		List<Snapshot> snapshots = new ArrayList<>();
		try (var stream = Files.list(root)) {
			// A directory whose manifest is missing or unreadable yields null and is left out of
			// the list.
			for (Path dir : stream.filter(Files::isDirectory).toList()) {
				Snapshot snapshot = read(dir);
				if (snapshot != null)
					snapshots.add(snapshot);
			}
		} catch (IOException | UncheckedIOException e) {
			// An I/O failure part way returns what was read so far, unsorted.
			return snapshots;
		}
		// Newest first; latest and prune both rely on this order.
		snapshots.sort(Comparator.comparingLong(Snapshot::takenMillis).reversed());
		return snapshots;
	}

	public Snapshot latest() {
		List<Snapshot> all = list();
		return all.isEmpty() ? null : all.get(0);
	}

	private Snapshot read(Path dir) {
		Path manifest = dir.resolve(MANIFEST);
		if (!Files.isRegularFile(manifest))
			return null;
		long taken = 0;
		int regions = 0;
		int files = 0;
		long bytes = 0;
		try {
			for (String line : Files.readAllLines(manifest, StandardCharsets.UTF_8)) {
				String[] f = line.trim().split("\\s+");
				switch (f[0]) {
				// A missing or non-numeric value leaves taken at 0, which triggers the directory
				// time fallback.
				case "taken" -> taken = parseLong(f.length > 1 ? f[1] : "", 0);
				case "r" -> regions++;
				case "+" -> {
					files++;
					// Only "+" lines count towards bytes, so a region that had no files on disk
					// adds 0.
					bytes += parseLong(f.length > 2 ? f[2] : "", 0);
				}
				default -> {
				}
				}
			}
		} catch (IOException e) {
			return null;
		}
		// Without a usable "taken" line, fall back to the directory's time.
		if (taken == 0) {
			try {
				taken = Files.getLastModifiedTime(dir).toMillis();
			} catch (IOException e) {
				return null;
			}
		}
		return new Snapshot(dir.getFileName().toString(), taken, regions, files, bytes);
	}

	private static long parseLong(String value, long fallback) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Opens a new snapshot. Returns {@code null} when backups are turned off, so
	 * that the caller can use one code path either way.
	 */
	public Session begin() throws IOException {
		if (!enabled())
			return null;
		Instant now = Instant.now();
		Path dir = uniqueDir(now);
		Files.createDirectories(dir);
		return new Session(dir, now);
	}

	// Two snapshots in the same second must not overwrite each other.
	private Path uniqueDir(Instant now) {
		String base = ID_FORMAT.format(now);
		Path dir = root.resolve(base);
		int n = 2;
		// Suffixes run from -2 to -99; past that the last candidate is used even if it exists.
		while (Files.exists(dir) && n < 100)
			dir = root.resolve(base + "-" + n++);
		return dir;
	}

	/**
	 * One snapshot being written. Not thread safe.
	 */
	public final class Session {

		private final Path dir;
		private final List<String> lines = new ArrayList<>();
		private int regions;
		private int files;

		private Session(Path dir, Instant taken) {
			this.dir = dir;
			lines.add(HEADER);
			lines.add("taken " + taken.toEpochMilli());
		}

		public String id() {
			return dir.getFileName().toString();
		}

		public int files() {
			return files;
		}

		
		public void capture(RegionKey region, long ledgerBefore,
				Map<ChunkKey, Long> chunksBefore) throws IOException {
			// File lines are held back so each region's "r" and "c" lines precede its "+" and "-"
			// lines in the manifest.
			List<String> pending = new ArrayList<>();
			for (String relative : RegionPaths.of(region)) {
				Path from = world.resolve(relative);
				if (Files.isRegularFile(from)) {
					FileTime stamp = Files.getLastModifiedTime(from);
					// Keeps the source modification time, which the "+" line also records, so
					// restore can set it back.
					AtomicCopy.copy(from, dir.resolve(FILES).resolve(relative), stamp);
					pending.add("+ " + stamp.toMillis() + " " + Files.size(from) + " " + relative);
					files++;
				} else {
					pending.add("- " + relative);
				}
			}
			lines.add("r " + RegionText.format(region) + " " + ledgerBefore);
			for (var entry : chunksBefore.entrySet()) {
				lines.add("c " + RegionText.formatChunk(entry.getKey()) + " "
						+ entry.getValue());
			}
			lines.addAll(pending);
			regions++;
		}

		/** Convenience overload for callers without chunk entries. */
		public void capture(RegionKey region, long ledgerBefore) throws IOException {
			capture(region, ledgerBefore, Map.of());
		}

		/**
		 * Writes the manifest and prunes old snapshots. A session with nothing in it
		 * leaves no empty directory behind. Returns {@code null} in that case.
		 */
		public Snapshot commit() throws IOException {
			// A session that captured no region deletes its directory, so list never sees an empty
			// snapshot.
			if (regions == 0) {
				abort();
				return null;
			}
			// The manifest is written last, so a directory without one is skipped by list until
			// commit finishes.
			Files.write(dir.resolve(MANIFEST), lines, StandardCharsets.UTF_8);
			// Pruning runs after the new manifest exists, so the snapshot just written counts
			// among the kept ones.
			prune();
			return read(dir);
		}

		public void abort() {
			deleteTree(dir);
		}
	}

	void prune() {
		List<Snapshot> all = list();
		// Snapshots past index keep-1 in the newest first list are the oldest and get deleted.
		for (int i = keep; i < all.size(); i++) {
			deleteTree(root.resolve(all.get(i).id()));
		}
	}

	/**
	 * Puts a snapshot back in place. A file that the manifest expected but that is
	 * missing from the store is reported rather than silently ignored.
	 */
	public RestoreResult restore(String id) {
		Path dir = root.resolve(id);
		Path manifest = dir.resolve(MANIFEST);
		List<String> errors = new ArrayList<>();
		Map<RegionKey, Long> ledgerBefore = new LinkedHashMap<>();
		Map<ChunkKey, Long> chunkLedgerBefore = new LinkedHashMap<>();
		int restored = 0;
		int removed = 0;

		List<String> lines;
		try {
			lines = Files.readAllLines(manifest, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return new RestoreResult(id, 0, 0, 0, Map.of(), Map.of(),
					List.of("cannot read " + manifest + ": " + e.getMessage()));
		}

		for (String line : lines) {
			String[] f = line.trim().split("\\s+");
			try {
				switch (f[0]) {
				case "r" -> {
					// Fewer than four fields throw ArrayIndexOutOfBoundsException, which is
					// reported as an error for that line.
					var region = RegionText.parse(new String[] { f[1], f[2], f[3] });
					if (region != null)
						ledgerBefore.put(region, parseLong(f.length > 4 ? f[4] : "", 0));
				}
				case "c" -> {
					var chunk = RegionText.parseChunk(new String[] { f[1], f[2], f[3] });
					if (chunk != null)
						chunkLedgerBefore.put(chunk, parseLong(f.length > 4 ? f[4] : "", 0));
				}
				case "+" -> {
					// The path is the fourth field, after the "+" marker, the millis and the size;
					// a path containing whitespace is cut at the first space.
					String relative = f[3];
					Path from = dir.resolve(FILES).resolve(relative);
					if (!Files.isRegularFile(from)) {
						errors.add("missing from the backup: " + relative);
						continue;
					}
					Path to = world.resolve(relative);
					AtomicCopy.copy(from, to, FileTime.fromMillis(
							parseLong(f[1], Files.getLastModifiedTime(from).toMillis())));
					restored++;
				}
				case "-" -> {
					// Deletes only what was absent before the sync; a file already gone does not
					// count as removed.
					if (Files.deleteIfExists(world.resolve(f[1])))
						removed++;
				}
				default -> {
					// Header, "taken" and unknown lines are skipped.
				}
				}
			} catch (IOException | ArrayIndexOutOfBoundsException e) {
				errors.add(line.trim() + ": " + e);
			}
		}
		// The region count comes from the "r" entries read, not from the file lines.
		return new RestoreResult(id, ledgerBefore.size(), restored, removed, ledgerBefore, chunkLedgerBefore, errors);
	}

	public boolean delete(String id) {
		Path dir = root.resolve(id);
		if (!Files.isDirectory(dir))
			return false;
		deleteTree(dir);
		return !Files.exists(dir);
	}

	public long totalBytes() {
		long sum = 0;
		for (Snapshot s : list())
			sum += s.bytes();
		return sum;
	}

	private static void deleteTree(Path dir) {
		if (!Files.exists(dir))
			return;
		try (var stream = Files.walk(dir)) {
			// Reverse path order visits children before their parents, so each directory is
			// already empty when deleted.
			stream.sorted(Comparator.reverseOrder()).forEach(path -> {
				try {
					Files.deleteIfExists(path);
				} catch (IOException ignored) {
				}
			});
		} catch (IOException | UncheckedIOException ignored) {
		}
	}
}
