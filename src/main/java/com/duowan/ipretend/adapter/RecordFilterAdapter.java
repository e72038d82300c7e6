/*
 * Feeds a list of nine record filters, each an icon paired with a name from a string array, and
 * marks one of them as selected. Item and id are both just the position; setSelectedIndex moves
 * the mark and redraws.
 */
package com.duowan.ipretend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.ipretend.R;

public class RecordFilterAdapter extends BaseAdapter {	
	/**
	 * Sets the item count; the name array resource is read with the same position, so it needs at
	 * least this many entries, in the same order.
	 */
	private static final int[] FilterIconResArr = new int[]{R.mipmap.icon_filter_none,R.mipmap.icon_filter_wy,R.mipmap.icon_filter_tm,R.mipmap.icon_filter_hy,R.mipmap.icon_filter_mb,R.mipmap.icon_filter_fg,R.mipmap.icon_filter_lk,R.mipmap.icon_filter_ecy,R.mipmap.icon_filter_yh};
	
	private final String[] FilterNameResArr;
	
	private Context ctx;
	
	/**
	 * Starts at 0, so the first filter shows as selected before any call to setSelectedIndex.
	 */
	private int selectedIndex = 0;
	
	
	public RecordFilterAdapter(Context ctx){
		this.ctx = ctx;
		this.FilterNameResArr = ctx.getResources().getStringArray(R.array.arr_record_filter_name);
	}
	

	public void setSelectedIndex(int position) {
		this.selectedIndex = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return FilterIconResArr.length;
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
	public View getView(int position, View convertView, ViewGroup group) {
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(ctx).inflate(R.layout.record_filter_item, null);
			viewHolder = new ViewHolder();
			viewHolder.filterIcon = (ImageView) convertView.findViewById(R.id.filter_icon);
			viewHolder.filterName = (TextView) convertView.findViewById(R.id.filter_name);
			viewHolder.selectedTag = convertView.findViewById(R.id.filter_selected_tag);
			convertView.setTag(viewHolder);
		}else{
			// Recycled rows reuse their holder, so every field below is set again on each call,
			// including hiding the tag on rows that are not selected.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.filterIcon.setImageResource(FilterIconResArr[position]);
		viewHolder.filterName.setText(FilterNameResArr[position]);
		
		if(selectedIndex == position) {
			viewHolder.selectedTag.setVisibility(View.VISIBLE);
		}else{
			viewHolder.selectedTag.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	
	
	class ViewHolder{
		ImageView filterIcon;
		TextView filterName;
		View selectedTag;
	}
}
