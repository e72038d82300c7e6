package com.duowan.pretendbaselibrary;

import android.app.Activity;
import android.view.View;

/**
 * Base of the app's activities. Subclasses call initView, initData and initListener themselves
 * after setContentView.
 */
public abstract class PretendBaseActivity extends Activity {

	protected abstract void initView();

	protected abstract void initData();

	protected abstract void initListener();

	public <T extends View> T findView(int id) {
		// Unchecked cast. A wrong T fails with ClassCastException at the caller's assignment.
		return (T) findViewById(id);
	}
}
