/*
 * Stand-in for the maker's JCE codec (not served by any registry): writes a struct's fields as
 * indented "name: value" lines, as the generated display methods call it.
 */
package com.duowan.taf.jce;

import java.util.Collection;

public class JceDisplayer {
    private final StringBuilder sb;
    private final int level;

    public JceDisplayer(StringBuilder sb, int level) {
        this.sb = sb;
        this.level = level;
    }

    private void line(String name, Object value) {
        for (int i = 0; i < level; i++) {
            sb.append('\t');
        }
        sb.append(name).append(": ").append(value).append('\n');
    }

    public JceDisplayer display(String value, String name) {
        line(name, value);
        return this;
    }

    public JceDisplayer display(int value, String name) {
        line(name, value);
        return this;
    }

    public JceDisplayer display(Collection<?> value, String name) {
        line(name, value == null ? "null" : value.size() + " items");
        if (value != null) {
            for (Object item : value) {
                if (item instanceof JceStruct) {
                    ((JceStruct) item).display(sb, level + 1);
                }
            }
        }
        return this;
    }
}
