/*
 * Stand-in for the maker's JCE codec (not served by any registry): a small working replacement
 * written from its callers. Reads what JceOutputStream writes; a field that is absent gives the
 * default (null, or the current value), unless it is required.
 */
package com.duowan.taf.jce;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JceInputStream {
    private final ByteBuffer buf;

    public JceInputStream(byte[] data) {
        this(data, 0);
    }

    public JceInputStream(byte[] data, int offset) {
        buf = ByteBuffer.wrap(data, offset, data.length - offset);
    }

    /**
     * Moves to the field of this tag and returns its type, or -1 when the struct has no such
     * field. Fields of lower tags are skipped; the position stays at a higher tag or a struct end.
     */
    private int seek(int tag, boolean isRequire) {
        while (buf.hasRemaining()) {
            int start = buf.position();
            int head = buf.get() & 0xFF;
            int type = head & 0x0F;
            int fieldTag = head >> 4;
            if (fieldTag == 15) {
                fieldTag = buf.get() & 0xFF;
            }
            if (type == JceOutputStream.STRUCT_END || fieldTag > tag) {
                buf.position(start);
                break;
            }
            if (fieldTag == tag) {
                return type;
            }
            skip(type);
        }
        if (isRequire) {
            throw new IllegalStateException("required field " + tag + " is missing");
        }
        return -1;
    }

    private void expect(int type, int wanted) {
        if (type != wanted) {
            throw new IllegalStateException("type " + type + " where " + wanted + " was expected");
        }
    }

    private void skip(int type) {
        switch (type) {
            case JceOutputStream.INT:
                buf.getInt();
                break;
            case JceOutputStream.STRING:
            case JceOutputStream.BYTES:
                buf.position(buf.position() + buf.getInt());
                break;
            case JceOutputStream.LIST:
                for (int n = buf.getInt(); n > 0; n--) {
                    skip(headType());
                }
                break;
            case JceOutputStream.MAP:
                for (int n = buf.getInt() * 2; n > 0; n--) {
                    skip(headType());
                }
                break;
            case JceOutputStream.STRUCT_BEGIN:
                for (int t = headType(); t != JceOutputStream.STRUCT_END; t = headType()) {
                    skip(t);
                }
                break;
            default:
                throw new IllegalStateException("unknown type " + type);
        }
    }

    private int headType() {
        int head = buf.get() & 0xFF;
        if ((head >> 4) == 15) {
            buf.get();
        }
        return head & 0x0F;
    }

    private byte[] rawBytes() {
        int len = buf.getInt();
        if (len < 0 || len > buf.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] b = new byte[len];
        buf.get(b);
        return b;
    }

    public String readString(int tag, boolean isRequire) {
        int type = seek(tag, isRequire);
        if (type < 0) {
            return null;
        }
        expect(type, JceOutputStream.STRING);
        return new String(rawBytes(), StandardCharsets.UTF_8);
    }

    public int read(int current, int tag, boolean isRequire) {
        int type = seek(tag, isRequire);
        if (type < 0) {
            return current;
        }
        expect(type, JceOutputStream.INT);
        return buf.getInt();
    }

    public byte[] readBytes(int tag, boolean isRequire) {
        int type = seek(tag, isRequire);
        if (type < 0) {
            return null;
        }
        expect(type, JceOutputStream.BYTES);
        return rawBytes();
    }

    public Map<String, byte[]> readMap(int tag, boolean isRequire) {
        int type = seek(tag, isRequire);
        if (type < 0) {
            return null;
        }
        expect(type, JceOutputStream.MAP);
        Map<String, byte[]> map = new HashMap<String, byte[]>();
        for (int n = buf.getInt(); n > 0; n--) {
            String key = readString(0, true);
            map.put(key, readBytes(1, true));
        }
        return map;
    }

    /**
     * Reads a value shaped like the prototype: an Integer, a String, a struct (a new instance of
     * its class), or a list whose first element gives the class of every entry. Null when absent.
     */
    public <T> Object read(T prototype, int tag, boolean isRequire) {
        if (prototype instanceof Integer) {
            int type = seek(tag, isRequire);
            if (type < 0) {
                return null;
            }
            expect(type, JceOutputStream.INT);
            return buf.getInt();
        }
        if (prototype instanceof String) {
            return readString(tag, isRequire);
        }
        int type = seek(tag, isRequire);
        if (type < 0) {
            return null;
        }
        if (prototype instanceof JceStruct) {
            expect(type, JceOutputStream.STRUCT_BEGIN);
            return readStructBody(prototype.getClass());
        }
        if (prototype instanceof List) {
            expect(type, JceOutputStream.LIST);
            Class<?> itemClass = ((List<?>) prototype).get(0).getClass();
            int n = buf.getInt();
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < n; i++) {
                expect(headType(), JceOutputStream.STRUCT_BEGIN);
                list.add(readStructBody(itemClass));
            }
            return list;
        }
        throw new IllegalArgumentException("cannot decode " + prototype);
    }

    private JceStruct readStructBody(Class<?> cls) {
        JceStruct struct;
        try {
            struct = (JceStruct) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        struct.readFrom(this);
        // Skips fields this struct does not know, up to and past its end.
        for (int t = headType(); t != JceOutputStream.STRUCT_END; t = headType()) {
            skip(t);
        }
        return struct;
    }
}
