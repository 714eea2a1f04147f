/*
 * Holds one application's id, name, size type, allocation state, hostname, DNS domain name and
 * metadata string as a plain value object. Public getters expose every field. The setters are
 * package-private, so only classes in this package can fill an instance.
 */
package com.cyderex.cloud.client;

/**
 * An application deployed on a {@link Domain}.
 * 
 */
public class Application {
    private Long id;
    private String name;
    private ApplicationType type;
    /**
     * CloudStatus.getApplicationStatus reads this to derive the application's status; a null
     * allocation matches none of its checks and yields UKNOWN.
     */
    private ApplicationAllocation allocation;
    private String hostname;
    private String dnsDomainName;
    private String metadata;

    public Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public ApplicationType getType() {
        return type;
    }

    void setType(ApplicationType type) {
        this.type = type;
    }

    public ApplicationAllocation getAllocation() {
        return allocation;
    }

    void setAllocation(ApplicationAllocation allocation) {
        this.allocation = allocation;
    }

    public String getHostname() {
        return hostname;
    }

    void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDnsDomainName() {
        return dnsDomainName;
    }

    void setDnsDomainName(String dnsDomainName) {
        this.dnsDomainName = dnsDomainName;
    }

    public String getMetadata() {
        return metadata;
    }

    void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
