/*
 * The two states a CloudGroup's status can take.
 */
package com.cyderex.cloud.client;

public enum CloudGroupStatus {
    ACTIVE, INACTIVE
}
