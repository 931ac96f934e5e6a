package xyz.melvator.regioncast.sync;

import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;

/**
 * The text form of a region or chunk key in the ledger, queue and backup files:
 * {@code <dimension id> <x> <z>}, as in {@code minecraft:the_nether -3 4}.
 */
public final class RegionText {

	private RegionText() {
	}

	public static String format(RegionKey region) {
		return region.dim().id() + " " + region.x() + " " + region.z();
	}

	public static String formatChunk(ChunkKey chunk) {
		return chunk.dim().id() + " " + chunk.x() + " " + chunk.z();
	}

	/** Reads the first three fields back; null when they don't parse. */
	public static RegionKey parse(String[] f) {
		// Fewer than three fields or an unknown dimension gives null. Fields past the third are
		// left to the caller.
		Dim dim = f.length < 3 ? null : Dim.byId(f[0]);
		try {
			return dim == null ? null : new RegionKey(dim, Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static ChunkKey parseChunk(String[] f) {
		RegionKey key = parse(f);
		// A chunk uses the same three fields, read as chunk coordinates.
		return key == null ? null : new ChunkKey(key.dim(), key.x(), key.z());
	}

	/** A line split on white space; null for a blank line or a comment. */
	public static String[] fields(String line) {
		String trimmed = line.trim();
		// Lines are trimmed before the '#' check. The split takes runs of spaces or tabs, so "
		// minecraft:the_end\t5 -6  " gives three fields.
		return trimmed.isEmpty() || trimmed.startsWith("#") ? null : trimmed.split("\\s+");
	}
}
