// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

/**
 * Typed sequence of values (the same value types as {@link SDTMap}) with a read cursor. Writes
 * append; a value of another type is refused with {@link IllegalArgumentException}.
 */
public interface SDTStream {
    boolean hasRemaining();

    /** Returns the value at the cursor and advances it. */
    Object read() throws SDTException;

    /** Moves the cursor back to the first value. */
    void rewind();

    void writeMap(SDTMap value);

    void writeStream(SDTStream value);

    void writeString(String value);

    void writeDouble(Double value);

    void writeFloat(Float value);

    void writeInteger(Integer value);

    void writeLong(Long value);

    void writeBoolean(Boolean value);

    void writeBytes(byte[] value);

    void writeObject(Object value);
}
