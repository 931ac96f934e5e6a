package xyz.melvator.regioncast.sync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionPaths;

/**
 * Makes the destination region identical to the source for a single region.
 */
public final class RegionCopier {

	private final Path sourceWorld;
	private final Path destinationWorld;

	public RegionCopier(Path sourceWorld, Path destinationWorld) {
		this.sourceWorld = sourceWorld;
		this.destinationWorld = destinationWorld;
	}

	public Path sourceWorld() {
		return sourceWorld;
	}

	public Path destinationWorld() {
		return destinationWorld;
	}

	/**
	 * Copies each of the files of {@code region} from source to destination, and
	 * deletes destination files whose source file does not exist. Stops at the
	 * first file that fails.
	 */
	public CopyResult copy(RegionKey region) {
		List<String> paths = RegionPaths.of(region);
		int copied = 0;
		int deleted = 0;
		// The newest modification time of any source file of this region.
		long newestSource = 0;

		for (String relative : paths) {
			Path from = sourceWorld.resolve(relative);
			Path to = destinationWorld.resolve(relative);
			try {
				if (Files.isRegularFile(from)) {
					long modified = Files.getLastModifiedTime(from).toMillis();
					newestSource = Math.max(newestSource, modified);
					// Files are copied one by one, so a failure mid loop leaves earlier files
					// already replaced.
					AtomicCopy.copy(from, to);
					copied++;
				} else if (Files.isRegularFile(to)) {
					// The source file is gone, remove the destination copy too.
					Files.delete(to);
					deleted++;
				}
			} catch (IOException e) {
				// Earlier files in this region stay copied or deleted; the result only reports the
				// failure.
				return CopyResult.failed(region, relative + ": " + e.getMessage());
			}
		}
		return CopyResult.ok(region, copied, deleted, newestSource);
	}
}
