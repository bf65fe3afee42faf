package com.telvitor.aima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.aima.R;
import com.telvitor.aima.entity.BrokenHistory;

import java.util.List;

/**
 * Fault history rows for SwipeListView, newest first: row position p shows list index size - p - 1.
 * Each row is as wide as the list, with a delete view of rightWidth lying past its right edge.
 */
public class BrokenHistoryAdapter extends BaseAdapter {

	private List<BrokenHistory> mList;
	private Context mContext;
	private int mRightWidth;
	private onRightItemClickListener mListener;

	public BrokenHistoryAdapter(List<BrokenHistory> mList, Context mContext, int mRightWidth) {
		this.mList = mList;
		this.mContext = mContext;
		this.mRightWidth = mRightWidth;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(mList.size() - position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_broken_history, parent, false);
			viewHolder.mLeft = (RelativeLayout) convertView.findViewById(R.id.item_left);
			viewHolder.mRight = (RelativeLayout) convertView.findViewById(R.id.item_right);
			viewHolder.mContent = (TextView) convertView.findViewById(R.id.content);
			viewHolder.mDate = (TextView) convertView.findViewById(R.id.date);
			viewHolder.mLeft.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			viewHolder.mRight.setLayoutParams(new LinearLayout.LayoutParams(
					mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A reused row may still be swiped open from the record it showed before.
		convertView.scrollTo(0, 0);
		BrokenHistory history = (BrokenHistory) getItem(position);
		viewHolder.mContent.setText(history.getmContent());
		viewHolder.mDate.setText(history.getmDate());
		viewHolder.mRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onRightItemClick(v, position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		RelativeLayout mLeft;
		RelativeLayout mRight;
		TextView mContent;
		TextView mDate;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}
}
