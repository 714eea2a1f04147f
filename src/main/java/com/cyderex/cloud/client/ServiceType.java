/*
 * Pairs each service type with a service name string and a category. It also derives a file-name
 * stem from the constant name.
 */
package com.cyderex.cloud.client;

import com.cyderex.commons.base.WordFormat;

public enum ServiceType {
    PGSQL("pgsql", ServiceCategory.DATABASE),
    MYSQL("mysql", ServiceCategory.DATABASE),
    TOMCAT("tomcat", ServiceCategory.APPLICATION_SERVER),
    /**
     * The name string need not follow the constant, since TOMCAT_CLUSTER maps to "apache".
     */
    TOMCAT_CLUSTER("apache", ServiceCategory.APPLICATION_SERVER),
    GATEWAY("gateway", ServiceCategory.OTHER);

    private final String cloudifyServiceName;
    private final ServiceCategory category;

    ServiceType(String cloudifyServiceName, ServiceCategory category) {
        this.cloudifyServiceName = cloudifyServiceName;
        this.category = category;
    }

    /**
     * Prefixes the lower-hyphen form of the constant name, e.g. TOMCAT_CLUSTER gives
     * "cyderex-tomcat-cluster".
     */
    public String getBaseFileName() {
        return "cyderex-"
            + WordFormat.UPPER_UNDERSCORE.to(WordFormat.LOWER_HYPHEN, name());
    }

    public String getCloudifyServiceName() {
        return this.cloudifyServiceName;
    }
    
    public ServiceCategory getCategory() {
        return this.category;
    }
}
