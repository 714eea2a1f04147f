/*
 * Holds a service snapshot's id and status; setStatus is package-private, so only code in this
 * package changes the status.
 */
package com.cyderex.cloud.client;

/**
 * A snapshot of a {@link Service}.
 * 
 */
public final class Snapshot {
    private Long id;
    private SnapshotStatus status;

    public Long getId() {
        return id;
    }

    public SnapshotStatus getStatus() {
        return status;
    }

    void setStatus(SnapshotStatus status) {
        this.status = status;
    }
}
