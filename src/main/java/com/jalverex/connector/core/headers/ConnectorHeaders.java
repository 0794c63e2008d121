/*
 * Defines prefixed header names that tag messages with their workflow.
 */
package com.jalverex.connector.core.headers;

public final class ConnectorHeaders {
    static final String PREFIX = "solace_connector_";

    public static final String WORKFLOW_ID = PREFIX + "workflowId";
}
