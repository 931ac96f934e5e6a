package xyz.melvator.regioncast.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.SyncLedger;

/**
 * Reads and writes a sync ledger, persistently remembering what the destination
 * holds. One text line per entry ({@code dim coords lastModifiedMillis}),
 * space-separated when written, whitespace tolerant when read, after a
 * {@code #} header line. Lines that don't parse are skipped. The ledger is saved
 * atomically via a temp file and move.
 *
 * <p>The key part of each line is built and parsed by {@link RegionText}.
 * Two variants exist, one with a region's coordinates and one with a chunk's.</p>
 */
public final class LedgerStore<K> {

	private final Path file;
	private final String header;
	private final Function<K, String> format;
	private final Function<String[], K> parse;

	private LedgerStore(Path file, String header, Function<K, String> format, Function<String[], K> parse) {
		this.file = file;
		this.header = header;
		this.format = format;
		this.parse = parse;
	}

	public static LedgerStore<RegionKey> forRegions(Path file) {
		return new LedgerStore<>(file, "# RegionCast sync ledger: dimension x z source-last-modified-millis",
				RegionText::format, RegionText::parse);
	}

	public static LedgerStore<ChunkKey> forChunks(Path file) {
		return new LedgerStore<>(file,
				"# RegionCast chunk ledger: dimension chunk-x chunk-z source-region-last-modified-millis",
				RegionText::formatChunk, RegionText::parseChunk);
	}

	public Path file() {
		return file;
	}

	/**
	 * Loads the ledger. If the file doesn't exist yet, returns an empty ledger.
	 * Malformed lines are skipped silently.
	 */
	public SyncLedger<K> load() throws IOException {
		SyncLedger<K> ledger = new SyncLedger<>();
		if (!Files.isRegularFile(file)) {
			return ledger;
		}
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = RegionText.fields(line);
			// Exactly four fields are required: three key fields and the millis; anything else is
			// skipped.
			if (f == null || f.length != 4) {
				continue;
			}
			K key = parse.apply(f);
			if (key == null) {
				continue;
			}
			try {
				// A repeated key goes through record again, and SyncLedger decides which value
				// stays.
				ledger.record(key, Long.parseLong(f[3]));
			} catch (NumberFormatException notMillis) {
				// Last column isn't a timestamp, skip the line.
			}
		}
		return ledger;
	}

	/** Saves the given ledger. Creates the parent directory if needed. */
	public void save(SyncLedger<K> ledger) throws IOException {
		Path parent = file.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		List<String> lines = new ArrayList<>(ledger.size() + 1);
		lines.add(header);
		for (var entry : ledger.asMap().entrySet()) {
			lines.add(format.apply(entry.getKey()) + " " + entry.getValue());
		}
		// Writing to a sibling and then moving over the target means a crash mid write leaves the
		// old ledger whole.
		Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.write(temp, lines, StandardCharsets.UTF_8);
		Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
	}
}
