package com.jalverex.connector.core.meta;

/**
 * Provides the version of the connector framework.
 */
public final class ConnectorFrameworkVersion {

    private ConnectorFrameworkVersion() {
    }

    public static String getVersion() {
        // Returned as a fixed literal, so it changes only when this line is edited.
        return "4.2.1";
    }
}
