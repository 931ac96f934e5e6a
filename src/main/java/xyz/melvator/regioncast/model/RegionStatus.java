package xyz.melvator.regioncast.model;

/**
 * A region's sync state between its source and its copy.
 */

public enum RegionStatus {
    /**
     * copied, and the source has not changed since
     */
    IN_SYNC,
    /**
     * copied, but the source has changed since
     */
    STALE,
    /**
     * never copied
     */
    NEVER_SYNCED,
    /**
     * copied before, but the source no longer exists
     */
    GONE
}
