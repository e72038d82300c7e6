/*
 * Stand-in for the maker's JCE codec (not served by any registry): a small working replacement
 * written from the callers in com.duowan.JZ, com.duowan.protocol and the stand-in server.
 */
package com.duowan.taf.jce;

import java.io.Serializable;

/**
 * A struct that writes its fields by tag and reads them back in the same tag order.
 */
public abstract class JceStruct implements Serializable {

    public abstract void writeTo(JceOutputStream os);

    public abstract void readFrom(JceInputStream is);

    public void display(StringBuilder sb, int level) {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        display(sb, 0);
        return sb.toString();
    }
}
