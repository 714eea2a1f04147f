/*
 * OpenShift service element holding server URL, user name and password as model properties. It
 * exposes application, database cartridge and domain operations as Callables implemented in
 * CloudModelHelper. Applications come back wrapped in OpenShiftApplication, which adds an SSH key
 * and a server URL.
 */
package com.cyderex.cloud.model;

import com.openshift.client.IApplication;
import com.openshift.client.IDomain;
import com.openshift.client.cartridge.IEmbeddedCartridge;
import com.cyderex.cloud.internal.model.CloudModelHelper;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.annotations.WordFormatText;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public interface IOpenShiftService extends ICloudService {

    /**
     * Default host value, given without a scheme, unlike the cartridge manifest URL below.
     */
    public static final String DEFAULT_OPENSHIFT_SERVER = "openshift.redhat.com";

    public static final String CYDEREX_CARTRIDGE_URL = "https://cartridge-repo.example/openshift/master/metadata/manifest.yml";

    @WordFormatText(value = { "Server URL", "server URL" }, format = {
	    WordFormat.CAPITALIZED_WORDS, WordFormat.UNCAPITALIZED_WORDS })
    public interface ServerURL extends IModelProperty {
    }

    String getServerURL();

    public interface Username extends IModelProperty {
    }

    String getUsername();

    public interface Password extends IModelProperty {
    }

    String getPassword();

    @CustomMethod(CloudModelHelper.class)
    Callable<List<OpenShiftApplication>> getCloudApplicationListCallable();

    /**
     * Takes a domain name along with the application name; the domain list and domain creation
     * Callables below supply existing or new domains.
     */
    @CustomMethod(CloudModelHelper.class)
    Callable<IApplication> createOpenShiftApplicationCallable(String name,
	    String domainName);

    /**
     * Database cartridges are looked up per application, by application name.
     */
    @CustomMethod(CloudModelHelper.class)
    Callable<List<IEmbeddedCartridge>> getCloudDatabaseListCallable(
	    String applicationName);

    @CustomMethod(CloudModelHelper.class)
    Callable<Set<String>> getDomainsCallable();

    @CustomMethod(CloudModelHelper.class)
    Callable<IDomain> createDomainCallable(String domainName);

}
