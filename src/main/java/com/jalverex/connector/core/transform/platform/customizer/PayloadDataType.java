package com.jalverex.connector.core.transform.platform.customizer;

/**
 * Kinds of payload data a transform can produce and a binder can accept.
 */
public enum PayloadDataType {
    STRING,
    BINARY,
    /** A JSON-like object, such as a {@link java.util.Map}. */
    OBJECT,
    /** A JSON-like array, such as a {@link java.util.List}. */
    ARRAY
}
