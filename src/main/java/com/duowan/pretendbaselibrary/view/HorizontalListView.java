package com.duowan.pretendbaselibrary.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A row of adapter views that scrolls sideways and recycles the views that leave it. Touches reach
 * the item views first, so their own listeners keep working; the row still reads every touch to
 * scroll and to report taps to its OnItemClickListener (a release after a long press is no tap).
 * A layout pass keeps the views of the items it still shows attached, so a touch on one goes on;
 * after a data change they are bound again, once no finger is down.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Adapter position of the first child, and that child's left edge (0 or less). */
	private int mFirstPosition = 0;
	private int mFirstLeft = 0;
	/** Adapter position of the first child as the last pass laid it out. */
	private int mShownFirst = 0;
	/** Scroll distance not yet applied by a layout pass. */
	private int mPendingDx = 0;
	private final LinkedList<View> mScrap = new LinkedList<View>();
	/** The views of the last pass by adapter position, while a pass lays the row out again. */
	private final SparseArray<View> mActive = new SparseArray<View>();
	private boolean mDataChanged;
	private boolean mTouching;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private int mLastFlingX;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				mPendingDx += x - mLastFlingX;
				mLastFlingX = x;
				requestLayout();
				post(this);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mPendingDx += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastFlingX = 0;
				mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				post(mFlingStep);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect hit = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(hit);
					if (hit.contains((int) e.getX(), (int) e.getY())) {
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		reset();
	}

	private void reset() {
		mFirstPosition = 0;
		mFirstLeft = 0;
		mPendingDx = 0;
		removeAllViewsInLayout();
		mScrap.clear();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Jumps at once so that the row starts x pixels into its content (0 is the start).
	 */
	public void scrollToRightNow(int x) {
		mScroller.forceFinished(true);
		mFirstPosition = 0;
		mFirstLeft = 0;
		mPendingDx = x;
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		handled = mGesture.onTouchEvent(ev) || handled;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			if (mDataChanged) {
				requestLayout();
			}
		}
		return handled;
	}

	/** The view of position: the one shown there in the last pass, bound again when rebind. */
	private View obtain(int position, boolean rebind) {
		View old = mActive.get(position);
		mActive.remove(position);
		View child = old;
		if (old == null || rebind) {
			child = mAdapter.getView(position, old != null ? old : mScrap.poll(), this);
		}
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		if (child == old) {
			attachViewToParent(child, -1, lp);
		} else {
			if (old != null) {
				removeDetachedView(old, false);
				mScrap.add(old);
			}
			addViewInLayout(child, -1, lp, true);
		}
		return child;
	}

	private void recycle(View child) {
		removeViewInLayout(child);
		mScrap.add(child);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		detachShown(mShownFirst);
		boolean rebind = mDataChanged && !mTouching;
		if (rebind) {
			mDataChanged = false;
		}
		layoutItems(rebind, right - left);
		mShownFirst = mFirstPosition;
		// The views of items no longer shown leave the row.
		for (int i = 0; i < mActive.size(); i++) {
			removeDetachedView(mActive.valueAt(i), false);
			mScrap.add(mActive.valueAt(i));
		}
		mActive.clear();
	}

	/** Detaches the children, the first showing firstPosition, keeping them by position. */
	private void detachShown(int firstPosition) {
		for (int i = 0; i < getChildCount(); i++) {
			mActive.put(firstPosition + i, getChildAt(i));
		}
		detachAllViewsFromParent();
	}

	private void layoutItems(boolean rebind, int width) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			mPendingDx = 0;
			return;
		}
		if (mFirstPosition >= count) {
			mFirstPosition = 0;
			mFirstLeft = 0;
		}
		mFirstLeft -= mPendingDx;
		mPendingDx = 0;
		// Steps back over the items that a scroll to the left brings in, stopping at the start.
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			View child = obtain(mFirstPosition, rebind);
			mFirstLeft -= child.getMeasuredWidth();
			recycle(child);
		}
		if (mFirstLeft > 0) {
			mFirstLeft = 0;
		}
		// Steps over the items that are wholly off the left edge.
		View first = obtain(mFirstPosition, rebind);
		while (mFirstLeft + first.getMeasuredWidth() <= 0 && mFirstPosition < count - 1) {
			mFirstLeft += first.getMeasuredWidth();
			mFirstPosition++;
			recycle(first);
			first = obtain(mFirstPosition, rebind);
		}
		int x = mFirstLeft + first.getMeasuredWidth();
		for (int position = mFirstPosition + 1; x < width && position < count; position++) {
			x += obtain(position, rebind).getMeasuredWidth();
		}
		// The end of the content stays at the right edge, unless the content is narrower.
		int gap = width - x;
		if (gap > 0 && mFirstPosition + getChildCount() == count && (mFirstLeft < 0 || mFirstPosition > 0)) {
			mPendingDx = mFirstPosition == 0 ? -Math.min(gap, -mFirstLeft) : -gap;
			detachShown(mFirstPosition);
			layoutItems(false, width);
			return;
		}
		int childLeft = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
	}
}
