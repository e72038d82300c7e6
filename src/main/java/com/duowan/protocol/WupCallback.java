/*
 * Receives the outcome of an asynchronous WUP request as a single WupCode: SUCCESS carries 0, and
 * each error carries a negative value from -20000 to -20005.
 */
package com.duowan.protocol;

public interface WupCallback {

    public enum WupCode {
        SUCCESS(0),
        ERR_BUILD(-20000),
        ERR_REQUEST(-20001),
        ERR_PARSE(-20002),
        ERR_INPUT(-20003),
        ERR_UNKNOW(-20004),
        ERR_NOT_NET(-20005);

        public int value;

        WupCode(int value) {
            this.value = value;
        }
    }
    public void onResponse(WupCode code);
}
