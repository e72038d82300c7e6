/*
 * Stand-in for the maker's JCE codec (not served by any registry): the field comparisons that the
 * generated equals methods call.
 */
package com.duowan.taf.jce;

public class JceUtil {

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(int a, int b) {
        return a == b;
    }
}
