/*
 * Request body for the image resource call, carrying only the MD5 of the resource configuration
 * under JCE tag 0; ResourceRsp carries the matching answer with its own MD5 and the resource sets.
 */
package com.duowan.JZ;

import com.duowan.taf.jce.JceDisplayer;
import com.duowan.taf.jce.JceInputStream;
import com.duowan.taf.jce.JceOutputStream;
import com.duowan.taf.jce.JceStruct;
import com.duowan.taf.jce.JceUtil;

//图片资源接口 请求
public final class ResourceReq extends JceStruct implements Cloneable {

	//资源配置文件MD5值
	public String sMD5 = "";


	public ResourceReq() {
	}

	public ResourceReq(String sMD5) {
		this.sMD5 = sMD5;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		ResourceReq t = (ResourceReq) o;
		return (JceUtil.equals(this.sMD5, t.sMD5));
	}

	@Override
	public int hashCode() {
		try { throw new Exception("Need define key first!"); }
		catch (Exception ex) { ex.printStackTrace(); }
		return 0;
	}

	@Override
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			assert false;
		}
		return o;
	}

	public String className() {
		return "JZ.ResourceReq";
	}

	public String fullClassName() {
		return "com.duowan.JZ.ResourceReq";
	}

	@Override
	public void writeTo(JceOutputStream _os) {
		// A null MD5 writes nothing, so the message then goes out with no fields at all.
		if (null != this.sMD5) {
			_os.write(this.sMD5, 0);
		}

	}

	@Override
	public void readFrom(JceInputStream _is) {
		// Tag 0 is read as optional (false), matching the write above that may skip it.
		this.sMD5 = _is.readString(0, false);
			
	}

	@Override
	public void display(StringBuilder _os, int _level) {
		JceDisplayer _ds = new JceDisplayer(_os, _level);
		_ds.display(this.sMD5, "sMD5");
	}
}
