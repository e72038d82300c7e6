/*
 * Wraps an HTTP entity so that its body is gunzipped on the fly when it starts with the gzip magic
 * bytes, and is otherwise passed through unchanged. getContent peeks at the first two bytes
 * through a pushback stream and pushes them back. It stores the streams it opens in fields, and
 * consumeContent later closes them.
 */
package com.duowan.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipEntity extends HttpEntityWrapper {

    private GZIPInputStream gzippedStream;
    private InputStream wrappedStream;
    private PushbackInputStream pushbackStream;

    public GzipEntity(HttpEntity wrapped) {
        super(wrapped);

    }

    @Override
    public InputStream getContent() throws IOException {
        wrappedStream = wrappedEntity.getContent();

        // Capacity 2 lets both peeked signature bytes be unread, so the stream handed on still
        // starts at the first byte.
        pushbackStream = new PushbackInputStream(wrappedStream, 2);
        InputStream out = pushbackStream;
        if (isGZIPCompressed(pushbackStream)) {
           gzippedStream = new GZIPInputStream(pushbackStream);
           out = gzippedStream;
        }

        return out;
    }

    @Override
    public long getContentLength() {
        return super.getContentLength();
    }

    @Override
    public void consumeContent() throws IOException {
        // If the body was not gzip, gzippedStream is still null and its close throws. The empty
        // catch absorbs that, and the same happens when getContent was never called.
        try {
            wrappedStream.close();
            pushbackStream.close();
            gzippedStream.close();
        } catch (Exception e) {
        }
        super.consumeContent();
    }

    private boolean isGZIPCompressed(PushbackInputStream inputStream)
            throws IOException {

        boolean out = false;

        if (inputStream != null) {
            byte[] signature = new byte[2];
            int readStatus = inputStream.read(signature);
            // push back only the bytes actually read
            if (readStatus > 0) {
                inputStream.unread(signature, 0, readStatus);
            }
            // The first byte is the low half and the second the high half, matching
            // GZIPInputStream.GZIP_MAGIC. A body shorter than two bytes gives readStatus below 2,
            // so it is never treated as gzip.
            int streamHeader = signature[0] & 0xFF | (signature[1] << 8) &
                    0xFF00;
            out = 2 == readStatus && GZIPInputStream.GZIP_MAGIC == streamHeader;
        }

        return out;
    }
}
