/*
 * Immutable wrapper that pairs an OpenShift client application with an SSH key and a server URL.
 */
package com.cyderex.cloud.model;

import com.openshift.client.IApplication;

public class OpenShiftApplication {
    private final IApplication openShiftApplication;
    private final String openShiftSSHKey;
    private final String serverUrl;

    public OpenShiftApplication(IApplication openshiftApplication,
	    String openShiftSSHKey, String serverUrl) {
	super();
	this.openShiftApplication = openshiftApplication;
	this.openShiftSSHKey = openShiftSSHKey;
	this.serverUrl = serverUrl;
    }

    public IApplication getWrappedApplication() {
	return openShiftApplication;
    }

    public String getOpenShiftSSHKey() {
	return openShiftSSHKey;
    }

    public String getServerUrl() {
	return serverUrl;
    }

    /**
     * Joins the application name and the domain id with a hyphen, so name app and domain dev give
     * app-dev. Because getDomain is called each time, a null domain throws here.
     */
    public String getName() {
	return new StringBuilder().append(openShiftApplication.getName())
		.append('-').append(openShiftApplication.getDomain().getId())
		.toString();
    }
}
