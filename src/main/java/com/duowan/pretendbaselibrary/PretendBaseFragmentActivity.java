/*
 * Abstract base activity that records whether it has been destroyed. It forces every pending
 * transition to use its own stored animation pair, which is slide in left and slide out right
 * unless setInAndOutAnim replaced them.
 */
package com.duowan.pretendbaselibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class PretendBaseFragmentActivity extends Activity {

	/**
	 * Set in onDestroy, because isFinishing stays false when the activity is destroyed for a
	 * configuration change, so isActivityDestroyed checks both.
	 */
	private boolean isActivityDestroyed;

	private int inAnim;
	private int outAnim;

	{
		inAnim = android.R.anim.slide_in_left;
		outAnim = android.R.anim.slide_out_right;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActivityDestroyed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityDestroyed = true;
	}

	public void setInAndOutAnim(int inAnim, int outAnim) {
		this.inAnim = inAnim;
		this.outAnim = outAnim;
	}

	public abstract void initView();

	public abstract void initData();

	public abstract void initListener();

	/**
	 * Unchecked cast: T comes from the assignment target, and a mismatch throws ClassCastException
	 * at that assignment.
	 */
	public <T extends View> T findView(int id) {
		return (T) findViewById(id);
	}

	public boolean isActivityDestroyed() {
		return isFinishing() || isActivityDestroyed;
	}

	/**
	 * Ignores both arguments, so any caller's animations are replaced by inAnim and outAnim; call
	 * setInAndOutAnim first to change them.
	 */
	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(inAnim, outAnim);
	}

}
