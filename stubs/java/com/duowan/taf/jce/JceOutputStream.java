/*
 * Stand-in for the maker's JCE codec (not served by any registry): a small working replacement
 * written from its callers. Wire format: each field is a head byte (tag << 4 | type; tags of 15 and
 * more put 0xF in the tag bits and the tag in the next byte) followed by its value.
 */
package com.duowan.taf.jce;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

public class JceOutputStream {
    static final int INT = 0;
    static final int STRING = 1;
    static final int LIST = 2;
    static final int STRUCT_BEGIN = 3;
    static final int STRUCT_END = 4;
    static final int BYTES = 5;
    static final int MAP = 6;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    void writeHead(int type, int tag) {
        try {
            if (tag < 15) {
                out.writeByte((tag << 4) | type);
            } else {
                out.writeByte(0xF0 | type);
                out.writeByte(tag);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(int value, int tag) {
        writeHead(INT, tag);
        writeRawInt(value);
    }

    public void write(String value, int tag) {
        writeHead(STRING, tag);
        writeRaw(value.getBytes(StandardCharsets.UTF_8));
    }

    public void write(byte[] value, int tag) {
        writeHead(BYTES, tag);
        writeRaw(value);
    }

    public void write(JceStruct value, int tag) {
        writeHead(STRUCT_BEGIN, tag);
        value.writeTo(this);
        writeHead(STRUCT_END, 0);
    }

    public <T extends JceStruct> void write(Collection<T> list, int tag) {
        writeHead(LIST, tag);
        writeRawInt(list.size());
        for (T item : list) {
            write(item, 0);
        }
    }

    /** A map of names to encoded values, as packets carry them. */
    public void write(Map<String, byte[]> map, int tag) {
        writeHead(MAP, tag);
        writeRawInt(map.size());
        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            write(entry.getKey(), 0);
            write(entry.getValue(), 1);
        }
    }

    /** Writes an Integer, String, byte[] or JceStruct, whichever the value is. */
    public void writeObject(Object value, int tag) {
        if (value instanceof Integer) {
            write((Integer) value, tag);
        } else if (value instanceof String) {
            write((String) value, tag);
        } else if (value instanceof byte[]) {
            write((byte[]) value, tag);
        } else if (value instanceof JceStruct) {
            write((JceStruct) value, tag);
        } else {
            throw new IllegalArgumentException("cannot encode " + value);
        }
    }

    private void writeRawInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeRaw(byte[] value) {
        writeRawInt(value.length);
        bytes.write(value, 0, value.length);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
