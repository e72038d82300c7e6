/*
 * Stand-in for the QQ SDK (not served by any registry): a plain replacement with the members the
 * app calls. QQ counts as installed when the package manager has com.tencent.mobileqq; a share is
 * an explicit Intent to that app carrying the share Bundle, started for a result; QQ's answer
 * comes back through Tencent.onActivityResult to the IUiListener.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
