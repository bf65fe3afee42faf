package com.telvitor.aima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvitor.aima.R;

import java.util.ArrayList;

/**
 * List adapter for the choice dialogs, one string per row.
 */
public class DialogListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mList;

	public DialogListAdapter(Context mContext, ArrayList<String> mList) {
		this.mContext = mContext;
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_data_list, parent, false);
			viewHolder.mData = (TextView) convertView.findViewById(R.id.data);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.mData.setText(mList.get(position));
		return convertView;
	}

	class ViewHolder {
		TextView mData;
	}
}
