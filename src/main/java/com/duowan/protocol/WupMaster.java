/*
 * Sends one or more WupProtocol requests to HOST in a single HTTP POST and gives each protocol its
 * matching reply. The synchronous postPacket checks the network, concatenates each protocol's
 * encoded UniPacket, and posts the bytes. It then splits the reply into length-prefixed UniPackets
 * keyed by request id and hands each protocol the packet with its id. The two asynchronous
 * overloads run that same path on a pool thread and report the resulting WupCode to a callback, on
 * the UI thread by default. Request ids come from one static counter shared by all callers.
 */
package com.duowan.protocol;

import android.util.SparseArray;

import com.duowan.jce.wup.UniPacket;
import com.duowan.protocol.WupCallback.WupCode;
import com.duowan.protocol.util.BoxLog;
import com.duowan.protocol.util.TaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class WupMaster {
    public static final String TAG = "Wup";
    /**
     * This field is public and non-final, and performRequest reads it on every call, so
     * reassigning it redirects all later requests.
     */
    public static String HOST = "http://203.0.113.1:8083";
    /**
     * Atomic so that protocols built concurrently on pool threads each get a distinct id; ids
     * start at 1 and advance once per protocol built.
     */
    private static AtomicInteger requestId = new AtomicInteger(1);

    /**
     * 发起wup请求
     * @param callback 回调接口
     * @param protocols 请求的wup协议
     * @return 异步调用返回的Future
     */
    public static Future<WupCode> postPacket(final WupCallback callback, final WupProtocol<?>... protocols) {
        // Delegates with UICallback set to true, so the callback runs on the UI thread.
        return postPacket(true, callback, protocols);
    }

    /**
     * 发起wup请求
     * @param UICallback 是否以ui线程回调
     * @param callback 回调接口
     * @param protocols 请求的wup协议
     * @return 异步调用返回的Future
     */
    public static Future<WupCode> postPacket(boolean UICallback, final WupCallback callback, final WupProtocol<?>... protocols) {
        return TaskExecutor.runInPoolThread(new Callable<WupCode>() {
            @Override
            public WupCode call() {
                WupCode code;
                // Any exception from the synchronous path, including the RuntimeException that
                // handleInside throws, becomes ERR_UNKNOW, so the callback still fires and the
                // Future completes normally.
                try {
                    code = postPacket(protocols);
                } catch (Exception e) {
                    code = WupCode.ERR_UNKNOW;
                }
                if (callback != null) {
                    if (UICallback) {
                        // code is assigned in both the try and catch branches, so it is copied
                        // into a final local before the anonymous Runnable can capture it.
                        final WupCode tmp = code;
                        TaskExecutor.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(tmp);
                            }
                        });
                    } else {
                        callback.onResponse(code);
                    }
                }
                // With a UI-thread callback this returns before the callback necessarily runs, so
                // the Future can complete first.
                return code;
            }
        });
    }

    /**
     * 同步的发起wup请求
     */
    public static WupCode postPacket(WupProtocol<?>... protocols) {
        WupCode code;
        // The order of checks decides which code wins: empty input gives ERR_INPUT without
        // touching the network, then ERR_NOT_NET, ERR_BUILD, ERR_REQUEST and ERR_PARSE in turn.
        if (protocols != null && protocols.length != 0) {
            if (!HttpCore.getInstance().isNetworkActive()) {
                code = WupCode.ERR_NOT_NET;
            } else {
                final byte[] requestData = buildRequestPacket(protocols);
                if (requestData == null) {
                    code = WupCode.ERR_BUILD;
                } else {
                    final byte[] responseData = performRequest(requestData);
                    if (responseData == null) {
                        code = WupCode.ERR_REQUEST;
                    } else {
                        final SparseArray<UniPacket> responsePackets = parseResponsePacket(responseData);
                        if (responsePackets == null) {
                            code = WupCode.ERR_PARSE;
                        } else {
                            // A protocol whose id is absent from the reply gets null from
                            // SparseArray.get, and its handle then sees a null code and packet.
                            // The overall result is still SUCCESS.
                            for (WupProtocol<?> protocol: protocols) {
                                UniPacket responsePacket = responsePackets.get(protocol.getRequestId());
                                protocol.setResponsePacket(responsePacket);
                            }
                            code = WupCode.SUCCESS;
                        }
                    }
                }
            }
        } else {
            BoxLog.e(TAG, "post的wup协议个数为0");
            code = WupCode.ERR_INPUT;
        }
        return code;
    }

    /**
     * 从协议创建wup请求包
     */
    private static byte[] buildRequestPacket(WupProtocol<?>... protocols) {
        byte[] result;
        try {
            int len = 0;
            List<byte[]> byteArrays = new ArrayList<byte[]>();
            for (WupProtocol<?> protocol: protocols) {
                // build stores the id in the protocol, so the reply can be matched back later. Ids
                // are consumed even if a later protocol fails to encode.
                UniPacket requestPacket = protocol.build(requestId.getAndIncrement());
                byte[] rawData = requestPacket.encode();
                len += rawData.length;
                byteArrays.add(rawData);
            }

            // Packets are concatenated back to back; for example, encodings of 30 and 50 bytes
            // give an 80-byte array with the second packet starting at offset 30.
            result = new byte[len];
            int currPos = 0;
            for (byte[] byteArray: byteArrays) {
                System.arraycopy(byteArray, 0, result, currPos, byteArray.length);
                currPos += byteArray.length;
            }
        } catch (Throwable t) {
            // Any Throwable while building or encoding yields null, which the caller reports as
            // ERR_BUILD.
            BoxLog.e(TAG, "构建请求包异常", t);
            result = null;
        }
        return result;
    }

    /**
     * 按UniPacket格式从http response字节流中解包
     */
    private static SparseArray<UniPacket> parseResponsePacket(byte[] data) {
        SparseArray<UniPacket> result;
        try {
            result = new SparseArray<UniPacket>();
            // Fewer than 4 bytes cannot hold even one length header. The exception is caught below
            // and turned into a null result.
            if (data == null || data.length < 4) {
                throw new Exception("wup响应包解包异常，非法数据");
            }

            final ByteArrayInputStream is = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(is);

            int pos = 0;
            int len = data.length;

            // Each packet starts with a 4-byte big-endian length that counts the header itself.
            // For a 100-byte reply whose first header reads 40, bytes 0 to 39 form the first
            // packet and the next header is read at offset 40.
            while (pos < len) {
                if (pos + 4 > len) {
                    throw new Exception("wup响应包解包过程中，包头部长度不够");
                }

                // Mark and reset rewind the 4 header bytes after readInt, so tmp holds the whole
                // packet, length prefix included, when it is passed to decode.
                dis.mark(4);

                final int plen = dis.readInt();
                if (pos + plen > len) {
                    throw new Exception("wup响应包解包过程中，包内容长度不够");
                }

                dis.reset();
                byte[] tmp = new byte[plen];
                dis.read(tmp);

                pos += plen;

                try {
                    UniPacket packet = new UniPacket();
                    packet.setEncodeName("UTF-8");
                    packet.decode(tmp);
                    // Packets are keyed by the request id decoded from the packet itself, so a
                    // repeated id overwrites the earlier packet.
                    result.put(packet.getRequestId(), packet);
                } catch (Throwable t) {
                    throw new Exception("wup响应包解包过程中,解包异常" + t);
                }
            }
        } catch (Throwable t) {
            // Any failure discards every packet decoded so far and returns null, which the caller
            // reports as ERR_PARSE.
            BoxLog.e(TAG, t);
            result = null;
        }
        return result;
    }

    /**
     * Returns the response body only for status 200. Other statuses below 400 return null without
     * an exception, and any failure also ends in null after the request is aborted.
     */
    private static byte[] performRequest(byte[] data) {
        final String url = HOST;
        byte[] result = null;
        if (data != null && data.length != 0) {
            HttpPost request = null;
            InputStream is = null;
            ByteArrayPool bytesPool = null;
            HttpEntity responseEntity = null;
            byte[] buffer = null;
            PoolingByteArrayOutputStream bytes = null;
            try {
                final HttpClient httpClient = HttpCore.getInstance().getDefaultHttpClient();
                request = new HttpPost(url);
                request.setHeader("Content-Type", "application/multipart-formdata");
                final ByteArrayEntity entity = new ByteArrayEntity(data);
                request.setEntity(entity);
                final HttpResponse response = httpClient.execute(request);
                responseEntity = response.getEntity();
                is = responseEntity.getContent();
                final int code = response.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == code) {
                    // An unknown (-1) or zero length falls back to an initial capacity of 2048; a
                    // declared 500-byte body starts at 500. The stream grows past either value as
                    // needed.
                    final int tmpLength = (int) responseEntity.getContentLength();
                    final int contentLength = (tmpLength <= 0) ? 2048 : tmpLength;
                    bytesPool = HttpCore.getInstance().getBytesPool();
                    bytes = new PoolingByteArrayOutputStream(bytesPool, contentLength);
                    // A 1024-byte read buffer is borrowed from the shared pool and returned in the
                    // finally block.
                    buffer = bytesPool.getBuf(1024);
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    result = bytes.toByteArray();
                } else if (code >= HttpStatus.SC_BAD_REQUEST) {
                    throw new HttpResponseCodeException();
                }
            } catch (Throwable t) {
                // Aborting the request releases its connection instead of leaving the response
                // partly read.
                if (request != null)     {
                    request.abort();
                }
            } finally {
                // These run on success and on failure alike, so the stream, entity, pooled buffer
                // and output stream are released on every path.
                HttpCore.silentClose(is);
                HttpCore.silentClose(responseEntity);
                if (bytesPool != null && buffer != null) {
                    bytesPool.returnBuf(buffer);
                }
                HttpCore.silentClose(bytes);
            }
        }
        return result;
    }
}
