/*
 * Reads the trimmed feedback text and, when it is not empty, opens a mailto intent with a fixed
 * subject and the text as body; the screen closes only after a mail app has taken the intent.
 */
package com.duowan.ipretend;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.duowan.pretendbaselibrary.util.ToastUtil;

/** Takes the user's text and hands it to the system's mail composer. */
public class FeedbackActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }

    public void send(View v) {
        String text = ((EditText) findView(R.id.activity_feedback_content_et)).getText().toString().trim();
        // Input made only of whitespace is trimmed to empty and stops here with a toast.
        if (TextUtils.isEmpty(text)) {
            ToastUtil.shortToast(this, R.string.activity_feedback_empty);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.activity_feedback_mail)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_feedback_title));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            ToastUtil.shortToast(this, R.string.activity_feedback_no_mail);
        }
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
    }
}
