/*
 * Stand-in for the maker's WUP packet (not served by any registry): a small working replacement
 * written from WupProtocol, WupMaster and ProGetResource. A packet carries the servant, function,
 * request id and named values; encode() prefixes it with its 4-byte big-endian length, which
 * counts that header too.
 */
package com.duowan.jce.wup;

import com.duowan.taf.jce.JceInputStream;
import com.duowan.taf.jce.JceOutputStream;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class UniPacket {
    private int version = 2;
    private int requestId;
    private String encodeName = "UTF-8";
    private String servantName = "";
    private String funcName = "";
    private final Map<String, byte[]> values = new HashMap<String, byte[]>();

    public void useVersion3() {
        version = 3;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setEncodeName(String encodeName) {
        this.encodeName = encodeName;
    }

    public void setServantName(String servantName) {
        this.servantName = servantName;
    }

    public String getServantName() {
        return servantName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public String getFuncName() {
        return funcName;
    }

    public <T> void put(String key, T value) {
        JceOutputStream os = new JceOutputStream();
        os.writeObject(value, 0);
        values.put(key, os.toByteArray());
    }

    /** The value under key decoded like the prototype, or null when the packet has no such key. */
    @SuppressWarnings("unchecked")
    public <T> T getByClass(String key, T prototype) {
        byte[] data = values.get(key);
        return data == null ? null : (T) new JceInputStream(data).read(prototype, 0, true);
    }

    public byte[] encode() {
        JceOutputStream os = new JceOutputStream();
        os.write(version, 1);
        os.write(requestId, 2);
        os.write(servantName, 3);
        os.write(funcName, 4);
        os.write(values, 5);
        byte[] body = os.toByteArray();
        return ByteBuffer.allocate(body.length + 4).putInt(body.length + 4).put(body).array();
    }

    public void decode(byte[] packet) {
        if (packet.length < 4 || ByteBuffer.wrap(packet).getInt() != packet.length) {
            throw new IllegalArgumentException("bad packet length");
        }
        JceInputStream is = new JceInputStream(packet, 4);
        version = is.read(0, 1, true);
        requestId = is.read(0, 2, true);
        servantName = is.readString(3, true);
        funcName = is.readString(4, true);
        values.clear();
        values.putAll(is.readMap(5, true));
    }
}
