/*
 * Wraps a custom-styled Dialog as a chainable builder. The constructor inflates the layout, sizes
 * the window to the screen, hides the title and message, and wires both buttons. Setters fill in
 * text and reveal sections, and show displays the dialog unless the activity is finishing. Either
 * button dismisses the dialog, then reports its side to the single registered listener.
 */
package com.duowan.pretendbaselibrary.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.duowan.pretendbaselibrary.R;

public class PretendAlertDialog {

	/**
	 * Values passed as the listener's which argument: the confirm-id button reports BTN_RIGHT and
	 * the cancel-id button reports BTN_LEFT.
	 */
	public static final int BTN_RIGHT = 0;
	public static final int BTN_LEFT = 1;

	private TextView mTitleTv;
	private TextView mMessageTv;
	private TextView mBtnLeft;
	private TextView mBtnRight;
	private Dialog mDialog;
	private DialogInterface.OnClickListener mClickListener;
	private Activity mContext;

	public PretendAlertDialog(Activity context) {
		mDialog = new Dialog(context, R.style.pretend_alert_dialog);
		mContext = context;
		mDialog.setContentView(R.layout.pretend_alert_dialog_layout);

		// Orientations other than landscape or portrait, such as undefined, keep the portrait
		// width ratio.
		boolean isOrientationLandscape = false;
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isOrientationLandscape = true;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			isOrientationLandscape = false;
		}
		
		// 设置宽度
		DisplayMetrics dm = new DisplayMetrics();
		mDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		// For example, a portrait width of 1080 px gives 864 px, and a landscape width of 1920 px
		// gives 960 px.
		p.width = (int) ((isOrientationLandscape ? 0.5 : 0.8) * dm.widthPixels); // 宽度设置为屏幕的0.8，横屏时为0.5
		mDialog.getWindow().setAttributes(p); // 设置生效

		// Outside taps do not close the dialog, so the buttons are the intended way to close it.
		mDialog.setCanceledOnTouchOutside(false);
		mTitleTv = (TextView) mDialog.findViewById(R.id.pretend_alert_dialog_title_tv);
		mMessageTv = (TextView) mDialog.findViewById(R.id.pretend_alert_dialog_message_tv);

		// Lets links inside the message text respond to taps.
		mMessageTv.setMovementMethod(LinkMovementMethod.getInstance());
		// Both stay hidden until a setter supplies text, so an untitled dialog takes no space for
		// them.
		mTitleTv.setVisibility(View.GONE);
		mMessageTv.setVisibility(View.GONE);

		mBtnLeft = (TextView) mDialog.findViewById(R.id.pretend_alert_dialog_btn_cannel);
		mBtnRight = (TextView) mDialog.findViewById(R.id.pretend_alert_dialog_btn_confirm);

		mBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before notifying, so the listener sees a closed dialog and may open
				// another one.
				dismiss();
				if (mClickListener != null) {
					mClickListener.onClick(mDialog, BTN_LEFT);
				}
			}
		});

		mBtnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mClickListener != null) {
					mClickListener.onClick(mDialog, BTN_RIGHT);
				}
			}
		});
	}

	public PretendAlertDialog setTitle(CharSequence title) {
		mTitleTv.setText(title);
		mTitleTv.setVisibility(View.VISIBLE);
		return this;
	}

	public PretendAlertDialog setMessage(CharSequence message) {
		// Null or empty text leaves the message hidden and any earlier text in place; the resource
		// overload below shows the view without this check.
		if (!TextUtils.isEmpty(message)) {
			mMessageTv.setText(message);
			mMessageTv.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public PretendAlertDialog setTitle(int titleId) {
		mTitleTv.setText(titleId);
		mTitleTv.setVisibility(View.VISIBLE);
		return this;
	}

	public PretendAlertDialog setLeftBtnGone() {
		mBtnLeft.setVisibility(View.GONE);
		return this;
	}

	public PretendAlertDialog setRightBtnText(CharSequence text) {
		mBtnRight.setText(text);
		return this;
	}

	public PretendAlertDialog setLeftBtnText(CharSequence text) {
		mBtnLeft.setText(text);
		return this;
	}

	public PretendAlertDialog setMessage(int messageId) {
		mMessageTv.setText(messageId);
		mMessageTv.setVisibility(View.VISIBLE);
		return this;
	}

	public PretendAlertDialog setRightBtnText(int textId) {
		mBtnRight.setText(textId);
		return this;
	}

	public PretendAlertDialog setLeftBtnText(int textId) {
		mBtnLeft.setText(textId);
		return this;
	}

	/**
	 * Only one listener is kept: a later call replaces it, and null turns off callbacks while the
	 * buttons still dismiss.
	 */
	public PretendAlertDialog setOnClickListener(DialogInterface.OnClickListener listener) {
		this.mClickListener = listener;
		return this;
	}

	public Dialog getDialog() {
		return mDialog;
	}

	public void show() {
		// Skips display when the activity is null or finishing, so no window is attached to a
		// closing activity.
		if (mContext == null || mContext.isFinishing()) {
			return;
		}
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}
}
