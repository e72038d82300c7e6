/*
 * Wires the preview panel's close and share buttons to this fragment as their click listener.
 * Close opens a two-button confirmation dialog and finishes the host activity only on the
 * right-hand button. Share hands off to the host, which must be a PreviewShareActivity or the cast
 * fails.
 */
package com.duowan.ipretend.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.ipretend.PreviewShareActivity;
import com.duowan.ipretend.R;
import com.duowan.pretendbaselibrary.PretendBaseFragment;
import com.duowan.pretendbaselibrary.view.PretendAlertDialog;

/**
 * The panel under a preview: close asks before leaving the unsaved work, share saves it to the
 * gallery and opens the share panel.
 */
public class PreviewFragment extends PretendBaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_preview, container, false);
        initView(root);
        return root;
    }

    /**
     * Called from onCreateView with the freshly inflated root, before it is returned, because the
     * buttons are looked up in that root rather than through getView.
     */
    @Override
    public void initView(View root) {
        root.findViewById(R.id.fragment_preview_close).setOnClickListener(this);
        root.findViewById(R.id.fragment_preview_share).setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_preview_close) {
            askClose();
        } else if (v.getId() == R.id.fragment_preview_share) {
            ((PreviewShareActivity) getActivity()).toShare();
        }
    }

    public void askClose() {
        new PretendAlertDialog(getActivity()).setTitle(R.string.fragment_preview_ask_close_title)
                .setMessage(R.string.fragment_preview_ask_close_message)
                .setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sure)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the right button, labelled sure, finishes the activity, and only
                        // while isActivityDestroyed is false; any other button does nothing here.
                        if (which == PretendAlertDialog.BTN_RIGHT && !isActivityDestroyed()) {
                            getActivity().finish();
                        }
                    }
                }).show();
    }
}
