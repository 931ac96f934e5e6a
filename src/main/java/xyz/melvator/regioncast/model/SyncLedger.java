package xyz.melvator.regioncast.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Remembers, per key, the source's modification time at the last copy.
 */

public final class SyncLedger<K> {
    private final Map<K, Long> copiedLastModified = new HashMap<>();

    public void record(K key, long sourceModifiedMillis) {
        copiedLastModified.put(key, sourceModifiedMillis);
    }

    public void forget(K key) {
        copiedLastModified.remove(key);
    }

    public boolean knows(K key) {
        return copiedLastModified.containsKey(key);
    }

    /**
     * 0 while unknown.
     */
    public long lastCopiedSourceTime(K key) {
        // A recorded time of 0 reads the same as unknown here; use knows to tell them apart.
        return copiedLastModified.getOrDefault(key, 0L);
    }

    /**
     * A read-only view that reflects later record and forget calls.
     */
    public Set<K> known() {
        return Collections.unmodifiableSet(copiedLastModified.keySet());
    }

    /**
     * The raw ledger, for serialization.
     */
    public Map<K, Long> asMap() {
        return Collections.unmodifiableMap(copiedLastModified);
    }

    /**
     * Loads deserialized ledger entries; entries for keys already present are overwritten.
     */
    public void putAll(Map<K, Long> entries) {
        copiedLastModified.putAll(entries);
    }

    public int size() {
        return copiedLastModified.size();
    }

    /**
     * The status a key shows to the user, given its source's modification time (0 or less when the source is missing).
     */
    public RegionStatus status(K key, long sourceModifiedMillis) {
        // The ledger check comes first, so a key never copied is NEVER_SYNCED even when its source
        // is also missing.
        boolean sourceExists = sourceModifiedMillis > 0;
        if (!knows(key)) {
            return RegionStatus.NEVER_SYNCED;
        }
        if (!sourceExists) {
            return RegionStatus.GONE;
        }
        // Equal times count as in sync; only a strictly newer source is stale.
        return sourceModifiedMillis > lastCopiedSourceTime(key) ? RegionStatus.STALE : RegionStatus.IN_SYNC;
    }
}
