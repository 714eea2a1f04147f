/*
 * Lists the application sizes, each paired with a display label.
 */
package com.cyderex.cloud.client;

/**
 * Possible type of a {@link Application}.
 */
public enum ApplicationType {
    FREE_APPLICATION("Free App"), XS_APPLICATION("XS App"), S_APPLICATION("S App"), M_APPLICATION(
        "M App"), L_APPLICATION("L App"), XL_APPLICATION("XL App"), XXL_APPLICATION(
        "XXL App"), ELASTIC_APPLICATION("Elastic App");

    private final String label;

    private ApplicationType(String label) {
        this.label = label;
    }

    /**
     * Returns the label fixed at construction, e.g. XS_APPLICATION gives "XS App".
     */
    public String label() {
        return label;
    }
}
