/*
 * Maps the allocation states of applications, services and snapshots onto one shared status set
 * and gives each status a display label. An application's status can depend on its services'
 * statuses, which are fetched through the client and mapped by getServiceStatus. Each of the three
 * mappers returns UNAVAILABLE for a null argument, and UKNOWN where no case matches.
 */
package com.cyderex.cloud.client;

import com.cyderex.commons.base.WordFormat;

/**
 * Possible status of cloud entities, such as {@link Domain}s, {@link Application}s and
 * {@link Service}s.
 * 
 */
public enum CloudStatus {
    ALLOCATING, AVAILABLE, CLEARING, EXPIRED, PREPARING, PROVISIONING, RUNNING, STARTING, STOPPING, SUSPENDED, UKNOWN, UNAVAILABLE;

    /**
     * The domain name is needed only because the client looks services up by domain and
     * application name, and the client is called only when the allocation is ASSIGNED, so client
     * must not be null in that case.
     */
    public static CloudStatus getApplicationStatus(String domainName,
        Application application, CydeRexCloudClient client) {
        CloudStatus status;

        if (application == null) {
            status = UNAVAILABLE;
        } else {
            ApplicationAllocation allocation = application.getAllocation();
            if (ApplicationAllocation.TO_ASSIGN == allocation) {
                status = PROVISIONING;
            } else if (ApplicationAllocation.ASSIGNED == allocation) {
                // An assigned application starts as RUNNING and keeps that status unless one of
                // its services overrides it below.
                status = RUNNING;
                Service[] services =
                    client.getApplicationServices(domainName, application.getName());
                // The first service that is ALLOCATING, SUSPENDED or UNAVAILABLE decides the
                // status and ends the loop, while RUNNING and UKNOWN services leave it RUNNING;
                // e.g. services mapping to RUNNING, SUSPENDED, ALLOCATING give SUSPENDED, because
                // the loop breaks before it reaches the allocating one.
                for (Service service : services) {
                    CloudStatus serviceStatus = getServiceStatus(service);
                    if (ALLOCATING == serviceStatus) {
                        status = PROVISIONING;
                        break;
                    } else if (SUSPENDED == serviceStatus) {
                        status = SUSPENDED;
                        break;
                    } else if (UNAVAILABLE == serviceStatus) {
                        status = UNAVAILABLE;
                        break;
                    }
                }
            } else if (ApplicationAllocation.TO_REMOVE == allocation) {
                status = UNAVAILABLE;
            } else if (ApplicationAllocation.REMOVED == allocation) {
                status = UNAVAILABLE;
            } else if (ApplicationAllocation.EXPIRED == allocation) {
                status = EXPIRED;
            } else {
                status = UKNOWN;
            }
        }

        return status;
    }

    public static CloudStatus getServiceStatus(Service service) {
        CloudStatus status;

        if (service == null) {
            status = UNAVAILABLE;
        } else {
            switch (service.getAllocation()) {
            case TO_ALLOCATE:
            case PREALLOCATED:
                status = ALLOCATING;
                break;
            case ALLOCATED:
                status = RUNNING;
                break;
            case TO_SUSPEND:
            case SUSPENDED:
                status = SUSPENDED;
                break;
            case TO_REMOVE:
            case REMOVED:
                status = UNAVAILABLE;
                break;
            // Every ServiceAllocation constant has its own case, so this default serves to make
            // status definitely assigned.
            default:
                status = UKNOWN;
            }
        }

        return status;
    }

    public static CloudStatus getSnapshotStatus(Snapshot snapshot) {
        CloudStatus status;

        if (snapshot == null) {
            status = UNAVAILABLE;
        } else {
            switch (snapshot.getStatus()) {
            case TO_CREATE:
            case IN_PROGRESS:
                status = PREPARING;
                break;
            case CREATED:
                status = AVAILABLE;
                break;
            // A failed snapshot is grouped with the removal states, so it reports UNAVAILABLE
            // rather than UKNOWN.
            case ERROR:
            case TO_REMOVE:
            case REMOVED:
                status = UNAVAILABLE;
                break;
            default:
                status = UKNOWN;
            }
        }

        return status;
    }

    /**
     * Converts the constant name from upper-underscore form to the capitalized-words format.
     */
    public String label() {
        return WordFormat.UPPER_UNDERSCORE.to(WordFormat.CAPITALIZED_WORDS, name());
    }
}
