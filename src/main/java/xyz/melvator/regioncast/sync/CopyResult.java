package xyz.melvator.regioncast.sync;

import xyz.melvator.regioncast.model.RegionKey;

/**
 * Result of trying to make one region identical on the destination. Contains
 * whether it succeeded, what changed, and the region's last modified time on
 * source.
 */
public record CopyResult(
		RegionKey region,
		boolean ok,
		int filesCopied,
		int filesDeleted,
		long sourceModifiedMillis,
		String error
) {

	/**
	 * Successful copy. May mean there were no files and nothing changed, for example
	 * when a region has no data yet.
	 */
	public static CopyResult ok(RegionKey region, int filesCopied, int filesDeleted, long sourceModifiedMillis) {
		return new CopyResult(region, true, filesCopied, filesDeleted, sourceModifiedMillis, null);
	}

	public static CopyResult failed(RegionKey region, String error) {
		return new CopyResult(region, false, 0, 0, 0, error);
	}

	public boolean wasDeletion() {
		// A deletion needs at least one removed file and no copied file; a failure is never a
		// deletion.
		return ok && filesCopied == 0 && filesDeleted > 0;
	}


	public boolean wasNoOp() {
		// True also for a region with no files on either side.
		return ok && filesCopied == 0 && filesDeleted == 0;
	}
}
