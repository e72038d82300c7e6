/*
 * Stand-in for the QQ SDK (not served by any registry): a plain replacement with the members the
 * app calls. QQ counts as installed when the package manager has com.tencent.mobileqq; a share is
 * an explicit Intent to that app carrying the share Bundle, started for a result; QQ's answer
 * comes back through Tencent.onActivityResult to the IUiListener.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
