package com.jalverex.connector.core.io.provider;

/**
 * Kinds of message payload, as seen by a producing binder.
 */
public enum PayloadDataType {
    STRING,
    BINARY,
    OBJECT,
    ARRAY
}
