/*
 * Subclasses the social library's WeChat entry activity and only passes onCreate through to it.
 */
package com.duowan.ipretend.wxapi;

import android.os.Bundle;

public class WXEntryActivity extends com.duowan.social.wxapi.WXEntryActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
