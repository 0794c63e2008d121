// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp.impl.sdt;

import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.ArrayList;
import java.util.List;

public class StreamImpl implements SDTStream {
    private final List<Object> values = new ArrayList<>();
    private int cursor;

    @Override
    public boolean hasRemaining() {
        return cursor < values.size();
    }

    @Override
    public Object read() throws SDTException {
        if (!hasRemaining()) {
            throw new SDTException("End of stream");
        }
        return values.get(cursor++);
    }

    @Override
    public void rewind() {
        cursor = 0;
    }

    @Override
    public void writeObject(Object value) {
        values.add(MapImpl.toStored(value));
    }

    @Override
    public void writeMap(SDTMap value) {
        writeObject(value);
    }

    @Override
    public void writeStream(SDTStream value) {
        writeObject(value);
    }

    @Override
    public void writeString(String value) {
        writeObject(value);
    }

    @Override
    public void writeDouble(Double value) {
        writeObject(value);
    }

    @Override
    public void writeFloat(Float value) {
        writeObject(value);
    }

    @Override
    public void writeInteger(Integer value) {
        writeObject(value);
    }

    @Override
    public void writeLong(Long value) {
        writeObject(value);
    }

    @Override
    public void writeBoolean(Boolean value) {
        writeObject(value);
    }

    @Override
    public void writeBytes(byte[] value) {
        writeObject(value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
