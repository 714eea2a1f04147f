/*
 * Holds a service's name, type, allocation state and parameter string. Public getters expose every
 * field, and the package-private setters let only classes in this package fill them.
 */
package com.cyderex.cloud.client;

/**
 * A service that belongs to an {@link Application}.
 * 
 */
public final class Service {
    private String name;
    private ServiceType type;
    /**
     * CloudStatus.getServiceStatus maps this to a status, and that status can in turn decide the
     * owning application's status.
     */
    private ServiceAllocation allocation;
    private String parameters;

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public ServiceType getType() {
        return type;
    }

    void setType(ServiceType type) {
        this.type = type;
    }

    public ServiceAllocation getAllocation() {
        return allocation;
    }

    void setAllocation(ServiceAllocation allocation) {
        this.allocation = allocation;
    }

    public String getParameters() {
        return parameters;
    }

    void setParameters(String parameters) {
        this.parameters = parameters;
    }
}
