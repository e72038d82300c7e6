package com.duowan.protocol;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffers come from a ByteArrayPool and go back to it when they are
 * outgrown or the stream is closed.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
    private final ByteArrayPool pool;

    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        buf = pool.getBuf(Math.max(size, 256));
    }

    private void expand(int extra) {
        if (count + extra <= buf.length) {
            return;
        }
        byte[] newBuf = pool.getBuf((count + extra) * 2);
        System.arraycopy(buf, 0, newBuf, 0, count);
        pool.returnBuf(buf);
        buf = newBuf;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        expand(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        expand(1);
        super.write(oneByte);
    }

    @Override
    public void close() {
        pool.returnBuf(buf);
        buf = new byte[0];
        count = 0;
    }
}
