package xyz.melvator.regioncast.sync;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionPaths;

/**
 * Scans a Minecraft world save folder for region files and records them with
 * their last modified times. Every region file that exists on disk counts.
 *
 * <p>A missing region folder is normal, not an error, and reads as an empty map.
 * Non-region files and malformed names in the folder are skipped.
 */
public final class RegionScanner {

	private final Path worldFolder;

	public RegionScanner(Path worldFolder) {
		this.worldFolder = worldFolder;
	}

	/**
	 * All region files in the {@code dim} dimension's region folder, mapped to their
	 * last modified time in epoch milliseconds. Other dimensions are not opened.
	 */
	public Map<RegionKey, Long> scan(Dim dim) throws IOException {
		Path folder = worldFolder.resolve(RegionPaths.dimensionFolder(dim, "region"));
		Map<RegionKey, Long> found = new HashMap<>();
		if (!Files.isDirectory(folder)) {
			return found;
		}
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
			for (Path entry : entries) {
				RegionKey region = RegionKey.parse(dim, entry.getFileName().toString());
				// The name is checked before the file type, so folders and other files with a
				// region-like name are dropped.
				if (region == null || !Files.isRegularFile(entry)) {
					continue;
				}
				// Keyed by region, so each file fills its own entry.
				found.put(region, Files.getLastModifiedTime(entry).toMillis());
			}
		}
		return found;
	}

	/**
	 * True iff the world has at least one valid region file in any dimension.
	 */
	public boolean hasAnyRegion() throws IOException {
		for (Dim dim : Dim.values()) {
			Path folder = worldFolder.resolve(RegionPaths.dimensionFolder(dim, "region"));
			if (!Files.isDirectory(folder)) {
				continue;
			}
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
				for (Path entry : entries) {
					if (RegionKey.parse(dim, entry.getFileName().toString()) != null
							&& Files.isRegularFile(entry)) {
						// Returns at the first valid file without scanning further dimensions.
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The last modified time of a single region file in epoch milliseconds,
	 * or 0 if it doesn't exist.
	 */
	public long modifiedTime(RegionKey region) throws IOException {
		Path file = worldFolder.resolve(RegionPaths.dimensionFolder(region.dim(), "region"))
				.resolve(region.fileName());
		// A missing file gives 0, the same value a ledger entry has when no millis parse.
		return Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
	}

	public Path worldFolder() {
		return worldFolder;
	}
}
