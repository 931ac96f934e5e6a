package xyz.melvator.regioncast.sync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;

/**
 * Copies a file so that the target is either the old file or the whole new one, never half of
 * it: the copy goes to a temporary file beside the target, which is then moved over it.
 */
public final class AtomicCopy {

	private AtomicCopy() {
	}

	public static void copy(Path from, Path to) throws IOException {
		copy(from, to, null);
	}

	/** Also gives the copy the modification time {@code modified}, unless that is null. */
	public static void copy(Path from, Path to, FileTime modified) throws IOException {
		// toAbsolutePath makes sure a bare file name still has a parent in which to place the
		// temporary file.
		Path parent = to.toAbsolutePath().getParent();
		Files.createDirectories(parent);
		// The temporary file sits in the target's own folder, so the move stays on one file store,
		// where ATOMIC_MOVE can work.
		Path temp = Files.createTempFile(parent, to.getFileName().toString(), ".tmp");
		try {
			Files.copy(from, temp, StandardCopyOption.REPLACE_EXISTING);
			if (modified != null) {
				Files.setLastModifiedTime(temp, modified);
			}
			Files.move(temp, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// After a successful move this finds nothing; after a failure it removes the partial
			// copy.
			Files.deleteIfExists(temp);
		}
	}
}
