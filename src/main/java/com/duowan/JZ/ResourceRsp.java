/*
 * Response to ResourceReq: a list of ResourceSet entries under tag 0 and a configuration MD5 under
 * tag 1, each written only when non-null. Decoding nests, since this struct reads its sets and
 * each ResourceSet then reads its own ResourceItem list.
 */
package com.duowan.JZ;

import com.duowan.taf.jce.JceDisplayer;
import com.duowan.taf.jce.JceInputStream;
import com.duowan.taf.jce.JceOutputStream;
import com.duowan.taf.jce.JceStruct;
import com.duowan.taf.jce.JceUtil;

import java.util.ArrayList;

//图片资源接口 响应
public final class ResourceRsp extends JceStruct implements Cloneable {

	//资源集合列表
	public java.util.ArrayList<ResourceSet> vSet = null;
	//资源配置MD5
	public String sMD5 = "";


	public ResourceRsp() {
	}

	public ResourceRsp(ArrayList<ResourceSet> vSet,String sMD5) {
		this.vSet = vSet;
		this.sMD5 = sMD5;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		ResourceRsp t = (ResourceRsp) o;
		return (JceUtil.equals(this.vSet, t.vSet))
				&& (JceUtil.equals(this.sMD5, t.sMD5));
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
		return "JZ.ResourceRsp";
	}

	public String fullClassName() {
		return "com.duowan.JZ.ResourceRsp";
	}

	@Override
	public void writeTo(JceOutputStream _os) {
		if (null != this.vSet) {
			_os.write(this.vSet, 0);
		}

		if (null != this.sMD5) {
			_os.write(this.sMD5, 1);
		}

	}
	/**
	 * Template list holding one empty ResourceSet, shared by every instance; the stream uses it to
	 * learn the element type when decoding tag 0.
	 */
	static ArrayList<ResourceSet> cache_vSet;

	@Override
	public void readFrom(JceInputStream _is) {
		// Built lazily on the first readFrom and then reused by every later call.
		if (null == cache_vSet) {
			cache_vSet = new java.util.ArrayList<ResourceSet>();
			ResourceSet var_2 = new ResourceSet();
			cache_vSet.add(var_2);
		}

		// The decoded list replaces vSet; the unchecked cast relies on the template's element
		// type.
		this.vSet = (java.util.ArrayList<com.duowan.JZ.ResourceSet>) _is.read(cache_vSet, 0, false);

		this.sMD5 = _is.readString(1, false);
			
	}

	@Override
	public void display(StringBuilder _os, int _level) {
		JceDisplayer _ds = new JceDisplayer(_os, _level);
		_ds.display(this.vSet, "vSet");
		_ds.display(this.sMD5, "sMD5");
	}
}
