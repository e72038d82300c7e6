/*
 * Named group of resources, a name under JCE tag 0 and a list of ResourceItem under tag 1, sitting
 * inside ResourceRsp.vSet. It serializes the same way as its parent: null fields are skipped on
 * write, every tag is optional on read, and a static one-element template tells the stream what a
 * list element is.
 */
package com.duowan.JZ;

import com.duowan.taf.jce.JceDisplayer;
import com.duowan.taf.jce.JceInputStream;
import com.duowan.taf.jce.JceOutputStream;
import com.duowan.taf.jce.JceStruct;
import com.duowan.taf.jce.JceUtil;

import java.util.ArrayList;

//资源集合
public final class ResourceSet extends JceStruct implements Cloneable {

	//资源名称
	public String sResName = "";
	//资源项列表
	public java.util.ArrayList<ResourceItem> vItem = null;

	public ResourceSet() {
	}

	public ResourceSet(String sResName,ArrayList<ResourceItem> vItem) {
		this.sResName = sResName;
		this.vItem = vItem;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		ResourceSet t = (ResourceSet) o;
		return (JceUtil.equals(this.sResName, t.sResName))
				&& (JceUtil.equals(this.vItem, t.vItem));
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
		return "JZ.ResourceSet";
	}

	public String fullClassName() {
		return "com.duowan.JZ.ResourceSet";
	}

	@Override
	public void writeTo(JceOutputStream _os) {
		if (null != this.sResName) {
			_os.write(this.sResName, 0);
		}

		if (null != this.vItem) {
			_os.write(this.vItem, 1);
		}

	}
	/**
	 * Shared template holding one blank ResourceItem; its single element only shows the element
	 * type to the decoder.
	 */
	static ArrayList<ResourceItem> cache_vItem;

	@Override
	public void readFrom(JceInputStream _is) {
		// The name is read first, then the template is ensured, then the item list at tag 1, and
		// each ResourceItem then decodes its own three tags.
		this.sResName = _is.readString(0, false);
			
		if (null == cache_vItem) {
			cache_vItem = new java.util.ArrayList<ResourceItem>();
			ResourceItem var_2 = new ResourceItem();
			cache_vItem.add(var_2);
		}

		this.vItem = (java.util.ArrayList<com.duowan.JZ.ResourceItem>) _is.read(cache_vItem, 1, false);

	}

	@Override
	public void display(StringBuilder _os, int _level) {
		JceDisplayer _ds = new JceDisplayer(_os, _level);
		_ds.display(this.sResName, "sResName");
		_ds.display(this.vItem, "vItem");
	}
}
