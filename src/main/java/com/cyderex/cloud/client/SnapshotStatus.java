package com.cyderex.cloud.client;

/**
 * Possible status of a {@link Snapshot}.
 * 
 */
public enum SnapshotStatus {
    /**
     * getSnapshotStatus groups ERROR with the removal states as UNAVAILABLE.
     */
    TO_CREATE, IN_PROGRESS, CREATED, ERROR, TO_REMOVE, REMOVED
}
