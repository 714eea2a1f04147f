/*
 * Wraps an application's database service and reads its connection attributes once, at
 * construction, from the first attribute map the client returns. Getters look keys up in that map
 * and return their text or null. When the service is missing or unallocated, or has no attributes,
 * the map holds only databaseName set to "<NOT AVAILABLE>", so every other attribute getter
 * returns null.
 */
package com.cyderex.cloud;

import com.google.common.collect.Maps;
import com.cyderex.cloud.client.Application;
import com.cyderex.cloud.client.CloudStatus;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.Service;
import com.cyderex.cloud.client.ServiceAllocation;
import com.cyderex.cloud.client.CydeRexCloudClient;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public final class Database {
    private final CydeRexCloudClient client;
    private final Domain domain;
    private final Application application;
    private final Service service;
    private final Map<String, Object> attributes;

    Database(CydeRexCloudClient client, Domain domain, Application application, Service service) {
        super();
        this.client = client;
        this.domain = domain;
        this.application = application;
        this.service = service;

        Map<String, Object> serviceAttributes = null;
        if (service != null && ServiceAllocation.ALLOCATED == service.getAllocation()) {
            List<Map<String, Object>> attributesList = client.getServiceAttributes(domain.getName(),
                    application.getName(), service.getName());
            // A null or empty attribute list counts the same as no service.
            serviceAttributes = attributesList == null || attributesList.isEmpty() ? null : attributesList.get(0);
        }
        if (serviceAttributes == null || serviceAttributes.isEmpty()) {
            serviceAttributes = Maps.newHashMap();
            serviceAttributes.put("databaseName", "<NOT AVAILABLE>");
        }
        this.attributes = serviceAttributes;
    }

    public CloudStatus getStatus() {
        return CloudStatus.getServiceStatus(service);
    }

    public String getDatabaseType() {
        return getAttribute("databaseTypeName");
    }

    public String getDatabaseVersion() {
        return getAttribute("databaseVersion");
    }

    public String getDatabaseName() {
        return getAttribute("databaseName");
    }

    public String getUsername() {
        return getAttribute("databaseUsername");
    }

    /**
     * Reads the password key from the service's JSON parameters; any exception on the way,
     * including a missing key or a null service, returns the domain name followed by "password",
     * so "acme" gives "acmepassword".
     */
    public String getPassword() {
        try {
            return new ObjectMapper().readTree(service.getParameters()).get(
                    "password").asText();
        } catch (Exception e) {
            return domain.getName() + "password";
        }
    }

    public String getPublicHost() {
        return getAttribute("publicHost");
    }

    public String getPrivateHost() {
        return getAttribute("privateHost");
    }

    public String getJdbcPort() {
        return getAttribute("jdbcPort");
    }

    private String getAttribute(String attName) {
        Object value = attributes.get(attName);
        return value != null ? value.toString() : null;
    }

    /**
     * Unlike the attribute getters, clear and toString need a non-null service.
     */
    public void clear() {
        client.invokeCommand(domain.getName(), application.getName(), service
                .getName(), "clearDatabase", null);
    }

    @Override
    public String toString() {
        // Joins the domain, application and service names with hyphens, e.g. "acme-shop-db".
        return domain.getName() + "-" + application.getName() + "-"
                + service.getName();
    }

}
