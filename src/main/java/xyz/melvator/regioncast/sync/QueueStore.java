package xyz.melvator.regioncast.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.RegionKey;

/**
 * Reads and writes a pending queue of regions or chunks that should be
 * synchronized.
 * <p>
 * Stored as one text line per entry ({@code dimension x z}) after a {@code #}
 * header line, similar to the sync ledger, and saved atomically. Duplicates are
 * removed when loading.
 * <p>
 * Two variants exist, one for regions and one for chunks, sharing an engine.
 * </p>
 */
public final class QueueStore<K> {

	private final Path file;
	private final String header;
	private final Function<K, String> format;
	private final Function<String[], K> parse;

	private QueueStore(Path file, String header, Function<K, String> format, Function<String[], K> parse) {
		this.file = file;
		this.header = header;
		this.format = format;
		this.parse = parse;
	}

	public static QueueStore<RegionKey> forRegions(Path file) {
		return new QueueStore<>(file, "# RegionCast queue: dimension x z",
				RegionText::format, RegionText::parse);
	}

	public static QueueStore<ChunkKey> forChunks(Path file) {
		return new QueueStore<>(file, "# RegionCast chunk queue: dimension chunk-x chunk-z",
				RegionText::formatChunk, RegionText::parseChunk);
	}

	public Path file() {
		return file;
	}

	/**
	 * Loads the queue. If the file doesn't exist yet, returns an empty list.
	 */
	public List<K> load() throws IOException {
		List<K> keys = new ArrayList<>();
		if (!Files.isRegularFile(file)) {
			return keys;
		}
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = RegionText.fields(line);
			if (f == null) {
				continue;
			}
			K key = parse.apply(f);
			// Keeps the first occurrence and the file order; contains is a linear scan, so loading
			// is quadratic in queue size.
			if (key != null && !keys.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * Saves the given queue.
	 */
	public void save(Collection<K> keys) throws IOException {
		Path parent = file.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		List<String> lines = new ArrayList<>(keys.size() + 1);
		lines.add(header);
		for (K key : keys) {
			lines.add(format.apply(key));
		}
		Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.write(temp, lines, StandardCharsets.UTF_8);
		// Replaces the old queue only after the new one is fully written.
		Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
	}
}
