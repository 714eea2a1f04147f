/*
 * Holds an application URL, read back through a getter.
 */
package com.cyderex.cloud.model;

public class DeployStatus {

    private String applicationUrl;

    public String getApplicationUrl() {
        return applicationUrl;
    }

}
