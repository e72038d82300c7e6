/*
 * Callback reporting whether taking pictures succeeded.
 */
package com.zalsaza.mediarecord2;

public interface OnRecordDataListener {
    void onTakePicturesData(boolean bSuc);
}
