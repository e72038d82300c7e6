/*
 * Holds one image resource, a small URL, a large URL and an integer type, as a JCE struct that
 * serializes itself by numbered tags. writeTo and readFrom must agree on the tags (0 small URL, 1
 * URL, 2 type), because the peer matches fields by tag rather than by name or position.
 */
package com.duowan.JZ;

import com.duowan.taf.jce.JceDisplayer;
import com.duowan.taf.jce.JceInputStream;
import com.duowan.taf.jce.JceOutputStream;
import com.duowan.taf.jce.JceStruct;
import com.duowan.taf.jce.JceUtil;

//资源项
public final class ResourceItem extends JceStruct implements Cloneable {

	//小图URL
	public String sTinyUrl = "";
	//大图URL
	public String sUrl = "";
	//资源类型
	public int iType = 0;


	public ResourceItem() {
	}

	public ResourceItem(String sTinyUrl,String sUrl,int iType) {
		this.sTinyUrl = sTinyUrl;
		this.sUrl = sUrl;
		this.iType = iType;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		ResourceItem t = (ResourceItem) o;
		return (JceUtil.equals(this.sTinyUrl, t.sTinyUrl))
				&& (JceUtil.equals(this.sUrl, t.sUrl))
				&& (JceUtil.equals(this.iType, t.iType));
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
		return "JZ.ResourceItem";
	}

	public String fullClassName() {
		return "com.duowan.JZ.ResourceItem";
	}

	@Override
	public void writeTo(JceOutputStream _os) {
		// A null string is left out of the stream rather than written, while the int type at tag 2
		// is always written.
		if (null != this.sTinyUrl) {
			_os.write(this.sTinyUrl, 0);
		}

		if (null != this.sUrl) {
			_os.write(this.sUrl, 1);
		}

		_os.write(this.iType, 2);

	}

	@Override
	public void readFrom(JceInputStream _is) {
		this.sTinyUrl = _is.readString(0, false);
			
		this.sUrl = _is.readString(1, false);
			
		// The current iType is handed in as the value to keep when tag 2 is absent from the
		// stream.
		this.iType = _is.read(this.iType, 2, false);

	}

	@Override
	public void display(StringBuilder _os, int _level) {
		JceDisplayer _ds = new JceDisplayer(_os, _level);
		_ds.display(this.sTinyUrl, "sTinyUrl");
		_ds.display(this.sUrl, "sUrl");
		_ds.display(this.iType, "iType");
	}
}
