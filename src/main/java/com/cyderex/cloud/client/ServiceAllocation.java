package com.cyderex.cloud.client;

/**
 * Possible allocation status of a {@link Service}.
 * 
 */
public enum ServiceAllocation {
    /**
     * TO_SUSPEND and TO_REMOVE map to the same CloudStatus as SUSPENDED and REMOVED.
     */
    TO_ALLOCATE, PREALLOCATED, ALLOCATED, TO_SUSPEND, SUSPENDED, TO_REMOVE, REMOVED
}
