/*
 * Read-only domain exposing its name, an access key id and its secret access key; it declares no
 * setters.
 */
package com.cyderex.cloud.client;

/**
 * CydeRex Cloud domain.
 * 
 */
public final class Domain {
    private String name;
    private String accessKeyId;
    private String secretAccessKey;

    public String getName() {
        return name;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }
}
