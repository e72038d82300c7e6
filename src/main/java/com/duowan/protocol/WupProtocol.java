/*
 * Base class for one WUP call: subclasses name the function, fill the parameters and interpret the
 * reply. WupMaster calls build to assign a request id and encode params into a UniPacket. It later
 * calls setResponsePacket with the matching reply, which reads the response code and stores the
 * result of handle for getHandleResult. Extras are caller-side data kept alongside the request and
 * are not put into the packet.
 */
package com.duowan.protocol;

import com.duowan.jce.wup.UniPacket;
import com.duowan.protocol.util.BoxLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class WupProtocol<T> {

    /**
     * Created lazily on the first setExtra call; a null key or value is silently ignored.
     */
    private Map<String, Object> extras;
    /**
     * Filled by setParams on each build and never cleared here, so building again keeps entries
     * from earlier builds unless the subclass removes them.
     */
    protected Map<String, Object> params = new HashMap<String, Object>();
    private int requestId;
    private UniPacket responsePacket;
    private T handleResult;
    private boolean used = false;

    public String getServantName() {
        return "hezi";
    }

    /**
     * 获取包处理的结果
     */
    public T getHandleResult() {
        return handleResult;
    }

    /**
     * 用于添加请求时附带的需要状态获取的数据
     */
    public Object getExtra(String key) {
        return extras == null ? null : extras.get(key);
    }
    public void setExtra(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
    }

    public UniPacket getResponsePacket() {
        return responsePacket;
    }

    final void setResponsePacket(UniPacket packet) {
        responsePacket = packet;
        // A missing packet, or one whose code cannot be read, leaves responsePacket null, so
        // handle receives a null code and a null packet together.
        final Integer code = getResponsePacketCode();
        if (code == null) {
            responsePacket = null;
        }
        handleResult = handleInside(code, responsePacket);
    }

    public Integer getResponsePacketCode() {
        Integer result;
        try {
            // Any exception, including the NullPointerException from a null packet, is caught and
            // yields null.
            result = responsePacket.getByClass("", 0);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 构建UniPacket对象
     */
    final UniPacket build(int requestId) {
        this.requestId = requestId;
        final UniPacket uniPacket = new UniPacket();
        uniPacket.useVersion3();
        uniPacket.setRequestId(requestId);
        uniPacket.setEncodeName("UTF-8");
        uniPacket.setServantName(getServantName());
        uniPacket.setFuncName(getFuncName());
        // Called at build time rather than in the constructor, so the parameters reflect the
        // protocol's state when the request is sent.
        setParams(params);
        if (params != null && !params.isEmpty()) {
            final Set<String> keys = params.keySet();
            for (String key: keys) {
                uniPacket.put(key, params.get(key));
            }
        }
        return uniPacket;
    }

    /**
     * 处理响应的响应包或者包的处理结果
     * @param code 响应代码
     * @param packet 响应包
     * @return 解包结果
     */
    final T handleInside(Integer code, UniPacket packet) {
        try {
            return handle(code, packet);
        } catch (Throwable t) {
            BoxLog.e("Wup","处理响应wup包异常", t);
            // Any failure in handle is logged and rethrown as a bare RuntimeException, which
            // propagates out of setResponsePacket and the synchronous WupMaster.postPacket.
            throw new RuntimeException();
        }
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed() {
        this.used = true;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Joins servant name, function name and extra with underscores; with a function name of
     * "login" and extra "42", the key is "hezi_login_42".
     */
    String getUniqueKey(String extra) {
        final StringBuilder key = new StringBuilder();
        key.append(getServantName())
           .append('_')
           .append(getFuncName())
           .append('_')
           .append(extra);
        return key.toString();
    }

    public abstract String getFuncName();
    protected abstract T handle(Integer code, UniPacket packet);
    public abstract void setParams(Map<String, Object> params);
}
