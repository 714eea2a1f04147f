/*
 * Read-only cloud group exposing a code, a name and an ACTIVE or INACTIVE status; it declares no
 * setters.
 */
package com.cyderex.cloud.client;

public final class CloudGroup {
    private String code;
    private String name;
    private CloudGroupStatus status;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public CloudGroupStatus getStatus() {
        return status;
    }
}
