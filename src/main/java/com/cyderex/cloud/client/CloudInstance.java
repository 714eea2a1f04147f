/*
 * Read-only cloud instance exposing its code plus a manager host string and a version string; it
 * declares no setters.
 */
package com.cyderex.cloud.client;

public final class CloudInstance {
    private String code;
    private String cloudifyManagerHost;
    private String cloudifyVersion;

    public String getCode() {
        return code;
    }

    public String getCloudifyManagerHost() {
        return cloudifyManagerHost;
    }

    public String getCloudifyVersion() {
        return cloudifyVersion;
    }
}
