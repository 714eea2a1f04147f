/*
 * Running state of a service: started, stopped or unknown.
 */
package com.cyderex.cloud.client;

public enum ServiceRunningStatus {
    STARTED, STOPPED, UNKNOWN
}
