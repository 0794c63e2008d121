// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.util;

/** Which payload types a producer writes. */
public enum SmfMessagePayloadWriteCompatibility {
    /** String, byte[] and SDT containers. */
    NATIVE_ONLY,
    /** Also any other {@link java.io.Serializable} payload. */
    SERIALIZE_NON_NATIVE_TYPES
}
