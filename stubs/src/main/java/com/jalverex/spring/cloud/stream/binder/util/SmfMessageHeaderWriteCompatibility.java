// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.util;

/** Which header value types a producer writes. */
public enum SmfMessageHeaderWriteCompatibility {
    NATIVE_ONLY,
    SERIALIZE_AND_ENCODE_NON_NATIVE_TYPES
}
