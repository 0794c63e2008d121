// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.common.util;

import java.util.Arrays;

/** Immutable byte sequence; SDT containers hand binary values back in this form. */
public final class ByteArray {
    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] asBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(bytes);
    }
}
