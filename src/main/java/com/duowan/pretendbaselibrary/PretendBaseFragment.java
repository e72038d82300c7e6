/*
 * Abstract base for fragments that declares the view, data and listener setup steps for subclasses
 * and offers a liveness check for asynchronous work.
 */
package com.duowan.pretendbaselibrary;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public abstract class PretendBaseFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public abstract void initView(View root);
	
	public abstract void initData();
	
	public abstract void initListener();
	
	/**
	 * Treats the fragment as dead when it is detached or its host is finishing. A
	 * PretendBaseFragmentActivity host also reports true after its onDestroy, while other hosts
	 * rely only on the first test.
	 */
	public boolean isActivityDestroyed() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return true;
		}		
		if (getActivity() instanceof PretendBaseFragmentActivity) {
			PretendBaseFragmentActivity activity = (PretendBaseFragmentActivity) getActivity();
			return activity.isActivityDestroyed();
		}
		return false;
	}
}
