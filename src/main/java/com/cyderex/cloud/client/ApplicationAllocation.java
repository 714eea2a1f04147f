package com.cyderex.cloud.client;

/**
 * Possible allocation status of an {@link Application}.
 * 
 */
public enum ApplicationAllocation {
    /**
     * TO_REMOVE and REMOVED both map to CloudStatus.UNAVAILABLE in getApplicationStatus.
     */
    TO_ASSIGN, ASSIGNED, TO_REMOVE, REMOVED, EXPIRED
}
