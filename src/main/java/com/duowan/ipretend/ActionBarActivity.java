/*
 * Base for screens with a title bar: it installs a shared frame layout, fills the title from the
 * activity's manifest label, and redirects setContentView so each subclass's layout lands inside
 * the frame's root LinearLayout below the bar.
 */
package com.duowan.ipretend;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.pretendbaselibrary.PretendBaseActivity;

public abstract class ActionBarActivity extends PretendBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frame must be in place before setupTitle and before any subclass setContentView,
		// since both look up views inside it.
		super.setContentView(R.layout.activity_action_bar);
		setupTitle();
	}

	public void onBack(View v) {
		finish();
	}

	private void setupTitle() {
		try {
			PackageManager pm = getPackageManager();
			ActivityInfo activityInfo = pm.getActivityInfo(getComponentName(), 0);
			((TextView) findView(R.id.activity_action_bar_title_tv)).setText(activityInfo.loadLabel(pm).toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setContentView(View view) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		((ViewGroup) findView(R.id.activity_action_bar_root_ll)).addView(view, lp);
	}

	@Override
	public void setContentView(int layout) {
		// Inflated without a parent, so the layout root's own size params are dropped and the
		// MATCH_PARENT params of the View overload apply instead.
		View view = LayoutInflater.from(this).inflate(layout, null);
		setContentView(view);
	}
}
