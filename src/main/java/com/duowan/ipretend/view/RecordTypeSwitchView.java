/*
 * Shows a horizontal Gallery of record-type names and reports the chosen type value to a listener.
 * setRecordType pairs a name array with a value array by index, so selecting Gallery position p
 * highlights it and invokes the listener with typeArr[p]. The adapter builds each item as a new
 * TextView, drawing the selected one in bright white with a glow and the others dimmed. Tapping an
 * item moves the Gallery selection to it.
 */
package com.duowan.ipretend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.ipretend.R;
import com.duowan.pretendbaselibrary.Method;
import com.duowan.pretendbaselibrary.util.TypedValueUtil;

public class RecordTypeSwitchView extends LinearLayout {

    private Gallery mRecordTypeGallery;
    private int mCurrItemIndex = 0;
    private Method.Func1<Integer, Void> switchListener;
    private RecordTypeAdapter mAdapter;

    public RecordTypeSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_record_type_select, this);
        mRecordTypeGallery = (Gallery) findViewById(R.id.record_type_gallery);

        // A click only moves the highlight; the listener is called from onItemSelected.
        mRecordTypeGallery.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setSelectIndex(position);
            }
        });
    }
    private int[] typeArr;

    /**
     * When typeNameArr is null, only typeArr is stored. typeArr needs an entry for every name,
     * because a selected position indexes it directly; defaultIndex is used both as the Gallery
     * selection and as the highlighted item.
     */
    public void setRecordType(String[] typeNameArr, final int[] typeArr, int defaultIndex) {
        this.typeArr = typeArr;
        if (typeNameArr != null) {
            for (int i = 0; i < typeNameArr.length; i++) {
                mRecordTypeGallery.setAdapter(mAdapter = new RecordTypeAdapter(typeNameArr));
            }

            mRecordTypeGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mAdapter.setSelectIndex(position);
                    if (switchListener != null) switchListener.invoke(typeArr[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mRecordTypeGallery.setSelection(defaultIndex);
            // The highlight is set directly as well, so defaultIndex is drawn as selected without
            // waiting for a selection callback.
            mAdapter.setSelectIndex(defaultIndex);
        }
    }

    public void setOnTypeSwitchListener(Method.Func1<Integer, Void> listener) {
        this.switchListener = listener;
    }

    /**
     * Horizontal padding of 18 dp per item, converted once with this view's display metrics.
     */
    private final int ITEM_PADDING = TypedValueUtil.dpToPx(18, getResources().getDisplayMetrics());

    /**
     * Holds the highlighted index; setSelectIndex re-renders every item so that only this one is
     * drawn as selected.
     */
    class RecordTypeAdapter extends BaseAdapter {
        private String[] typeStr;
        private int selectIndex;

        public RecordTypeAdapter(String[] typeStr) {
            this.typeStr = typeStr;
        }

        @Override
        public int getCount() {
            return typeStr == null ? 0 : typeStr.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is not reused: each call builds a new TextView, wrapped in a
            // LinearLayout whose click selects this position in the Gallery.
            View view = addItem(typeStr[position], selectIndex == position);
            LinearLayout ll = new LinearLayout(getContext());
            ll.addView(view);
            ll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecordTypeGallery.setSelection(position);
                }
            });
            return ll;
        }

        public void setSelectIndex(int index) {
            this.selectIndex = index;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds one label: single line, 14 sp, centred, with padding on both sides. The selected
     * label gets a soft light shadow and opaque white text; the others get half-transparent text
     * with the shadow cleared.
     */
    private TextView addItem(String itemName, boolean isSelect) {
        TextView tv = new TextView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tv.setPadding(ITEM_PADDING, 0, ITEM_PADDING, 0);
        tv.setLayoutParams(lp);
        tv.setText(itemName);
        tv.setSingleLine();
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        if (isSelect) {
            tv.setShadowLayer(10, 2, 0, 0x7fffffff);
            tv.setTextColor(0xffffffff);
        }
        else {
            tv.setTextColor(0x7fffffff);
            tv.setShadowLayer(0, 0, 0, 0x00ffffff);
        }
        return tv;
    }
}
