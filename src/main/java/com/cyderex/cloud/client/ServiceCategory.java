/*
 * Groups the ServiceType constants into databases, application servers and others.
 */
package com.cyderex.cloud.client;

public enum ServiceCategory {
    DATABASE, APPLICATION_SERVER, OTHER
}
