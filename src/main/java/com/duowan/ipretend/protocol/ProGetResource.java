/*
 * Describes one remote call, function "getResource" on servant "pretend", for the WupProtocol base
 * to carry out: it supplies an empty ResourceReq under key "tReq" and decodes the reply stored
 * under "tRsp".
 */
package com.duowan.ipretend.protocol;

import com.duowan.JZ.ResourceReq;
import com.duowan.JZ.ResourceRsp;
import com.duowan.jce.wup.UniPacket;
import com.duowan.protocol.WupProtocol;

import java.util.Map;

public class ProGetResource extends WupProtocol<ResourceRsp>  {
    String md5 = null;
    @Override
    public String getServantName() {
        return "pretend";
    }

    @Override
    public String getFuncName() {
        return "getResource";
    }

    @Override
    public void setParams(Map<String, Object> params) {
        ResourceReq req = new ResourceReq();
        params.put("tReq", req);
    }

    @Override
    protected ResourceRsp handle(Integer code, UniPacket packet) {
        ResourceRsp rsp = null;
        if (code != null && code == 0) {
            rsp = new ResourceRsp();
            rsp = packet.getByClass("tRsp", rsp);
        }
        return rsp;
    }
}
