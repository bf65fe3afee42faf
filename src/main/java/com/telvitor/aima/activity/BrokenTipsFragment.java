/*
 * Shows fault tips and a history of recorded faults, driven by byte frames passed to recvData.
 * Each frame is posted to the handler as message 1. ReceiveMessage decides whether the frame is
 * acted on; if it is, the history list is reloaded from BrokenHistoryDao, the tip bubble is shown
 * and the frame's bytes select the tip text. Some frames start a Timer whose task posts messages 2
 * and 3 to blink the car image, and a helper thread cancels it later; the timer field is shared by
 * these threads and checked for null before each start or cancel. A radio group switches between
 * the tips panel and a swipeable history list whose rows can be deleted one at a time or all at
 * once after confirmation.
 */
package com.telvitor.aima.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.aima.R;
import com.telvitor.aima.adapter.BrokenHistoryAdapter;
import com.telvitor.aima.db.dao.BrokenHistoryDao;
import com.telvitor.aima.entity.BrokenHistory;
import com.telvitor.aima.stack.StackInteger;
import com.telvitor.aima.stack.StackReader;
import com.telvitor.aima.utils.Parameter;
import com.telvitor.aima.utils.ReceiveMessage;
import com.telvitor.aima.view.SwipeListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BrokenTipsFragment extends BaseFrament{

	private SwipeListView mHistoryListView;
	private Button mClearHistoryButton;
	private RadioGroup mBrokenTipsGroup;
	private RadioButton mBrokenTipsButton;
    private RelativeLayout mHistoryRelativeLayout;
	private BrokenHistoryDao mBrokenHistoryDao;
	/**
	 * Backs the history adapter; every refresh clears and refills this same list, then calls
	 * notifyDataSetChanged.
	 */
	private List<BrokenHistory> mBrokenHistories;
	private BrokenHistoryAdapter mBrokenHistoryAdapter;
	private ImageView mBrokenCarImageView;
	private TextView mBrokenTipsTextView;
	private ImageView mPaopaoImageView;
	/**
	 * Non-null only while an image blink runs; a new blink starts only when it is null.
	 */
	private Timer timer;
	private RelativeLayout mBrokenTipsRelativeLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_broken_tips, null);
		mBrokenTipsGroup = (RadioGroup) view.findViewById(R.id.brokenTipsRadioGroup_about);
		mBrokenTipsButton = (RadioButton) view.findViewById(R.id.brokenTipsRadioButton_about);
		mHistoryRelativeLayout = (RelativeLayout) view.findViewById(R.id.historyRelativeLayout_history);
		mPaopaoImageView = (ImageView) view.findViewById(R.id.paopao);
		mBrokenCarImageView = (ImageView) view.findViewById(R.id.brokenCar_broken_tips);
		mBrokenTipsRelativeLayout = (RelativeLayout) view.findViewById(R.id.brokenTipsRelativeLayout);
		mHistoryListView = (SwipeListView) view.findViewById(R.id.historyListView_history);
		mBrokenTipsTextView = (TextView) view.findViewById(R.id.tipsTextView_broken_tips);
		mClearHistoryButton = (Button) view.findViewById(R.id.clearHistory);
		mBrokenHistoryDao = new BrokenHistoryDao(mContext);
		mBrokenHistories = new ArrayList<BrokenHistory>();
		mBrokenHistories.addAll(mBrokenHistoryDao.queryAllData());
		mBrokenHistoryAdapter = new BrokenHistoryAdapter(mBrokenHistories, mContext, mHistoryListView.getRightViewWidth());
		mBrokenHistoryAdapter.setOnRightItemClickListener(rightItemClickListener);
		mHistoryListView.setAdapter(mBrokenHistoryAdapter);
		// The button is checked before the listener is attached, so onCheckedChanged does not run
		// for this first check and the starting visibility comes from the layout.
		mBrokenTipsButton.setChecked(true);
		mBrokenTipsGroup.setOnCheckedChangeListener(onCheckedChangeListener);
		mClearHistoryButton.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Timer threads are stopped first, so no task keeps posting image messages to this
		// fragment after it is destroyed.
		if (mBrokenHistories != null) {
			mBrokenHistories.clear();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the clear button is handled; other ids fall through and are ignored.
		case R.id.clearHistory:
			clearHistory();
			break;
		}
	}
	
	/**
	 * Asks for confirmation, then deletes all broken history records and resets the tips view.
	 */
	private void clearHistory() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.tips));
		builder.setMessage(getResources().getString(R.string.is_delete_history));
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The database, the in-memory list and the tips view are all reset together, so
				// the history screen and the tips panel both show the empty state.
				if (mBrokenHistoryDao != null) {
					mBrokenHistoryDao.deleteAll();
					mBrokenHistories.clear();
					mBrokenHistoryAdapter.notifyDataSetChanged();
					mBrokenCarImageView.setImageResource(R.drawable.car_broken);
					mPaopaoImageView.setVisibility(View.GONE);
					mBrokenTipsTextView.setText("");
					mBrokenTipsTextView.setVisibility(View.GONE);
				}
			}
		});
		// A null listener means Cancel only closes the dialog and nothing is deleted.
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.show();
	}
	
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.brokenTipsRadioButton_about:
                mHistoryRelativeLayout.setVisibility(View.GONE);
                mBrokenTipsRelativeLayout.setVisibility(View.VISIBLE);
				break;

			case R.id.historyRadioButton_about:
                mHistoryRelativeLayout.setVisibility(View.VISIBLE);
                mBrokenTipsRelativeLayout.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	BrokenHistoryAdapter.onRightItemClickListener rightItemClickListener = new BrokenHistoryAdapter.onRightItemClickListener() {
		
		@Override
		public void onRightItemClick(View v, int position) {
			// Adapter positions count from the end of the list: with 5 records, position 0 is
			// index 4. The index is computed before remove(), because removing the item changes
			// size() and would move the mapping.
			mBrokenHistoryDao.deleteData(mBrokenHistories.get(mBrokenHistories.size() - position - 1).getmDate());
			mBrokenHistories.remove(mBrokenHistories.size() - position - 1);
			mBrokenHistoryAdapter.notifyDataSetChanged();
			// Closes the swiped row's revealed right-hand view; getChildAt takes the index among
			// visible children, so the first visible position is taken off.
			mHistoryListView.hiddenRight(mHistoryListView.getChildAt(position - mHistoryListView.getFirstVisiblePosition()));
		}
	};
	
	@Override
	public void recvData(byte[] message) {
		super.recvData(message);
		Message msg = handler.obtainMessage(1, message);
		msg.sendToTarget();
	}
	
/**
 * Created with the no-argument constructor, so it runs on the looper of the thread that builds the
 * fragment. What 1, 2 and 3 mean: handle a frame, show car_broken, or show the image id in obj.
 */
Handler handler =new Handler(){
		
		

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 1:
				byte[] data =(byte[]) msg.obj;
				String address = Parameter.getToShareStr(mContext, "address");
				ReceiveMessage receiveMessage=new ReceiveMessage(data,mContext,address,activity);
				// Both flags are passed as false. Everything below runs only when voiceBroadcast
				// returns true.
				if(receiveMessage.voiceBroadcast(false, false)){
					
					// Resets the car image through the queue, so the reset lands after this
					// message finishes.
					handler.obtainMessage(2).sendToTarget();
					mBrokenHistories.clear();
					mBrokenHistories.addAll(mBrokenHistoryDao.queryAllData());
					
					if (mBrokenHistoryAdapter != null) {
						Log.e("aaaaa", "mBrokenHistories:" + mBrokenHistories.size());
						mBrokenHistoryAdapter.notifyDataSetChanged();
					}
					mBrokenTipsTextView.setVisibility(View.VISIBLE);
					mPaopaoImageView.setVisibility(View.VISIBLE);
					// Each branch needs an exact three-byte match; a longer or shorter array drops
					// through to the status-frame parsing in the else.
					if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x01}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.start_app));

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x02}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.start_ACS_system));

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x03}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.battery_low));

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x04}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.electricize));
					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x05}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.brake_broken));
						// A blink that is already running is not restarted or extended by a
						// repeated frame; its text is still updated.
						if (timer == null) {
							timer = new Timer();
							// Runs at once and then every 500 ms, so a 5-second run gives about
							// ten blink cycles before the helper thread cancels it.
							timer.schedule(new ChangeImageViewTimerTask(R.drawable.car_brake), 0, 500);
							new Thread() {
								public void run() {
									SystemClock.sleep(5000);
									if (timer != null) {
										timer.cancel();
										timer = null;
									}
								}
							}.start();
						}
					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x06}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.speed_broken));
						if (timer == null) {
							timer = new Timer();
							timer.schedule(new ChangeImageViewTimerTask(R.drawable.car_speed), 0, 500);
							new Thread() {
								public void run() {
									SystemClock.sleep(5000);
									if (timer != null) {
										timer.cancel();
										timer = null;
									}
								}
							}.start();
						}
						
					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x07}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.electricize));

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x08}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.motor_broken));

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x09}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.comprehensive_broken));

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x0A}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.shut_down));

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x0B}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.open_power));

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x0C}))
					{
						mBrokenTipsTextView.setVisibility(View.GONE);
						mPaopaoImageView.setVisibility(View.GONE);

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x0D}))
					{
						mBrokenTipsTextView.setVisibility(View.GONE);
						mPaopaoImageView.setVisibility(View.GONE);

					}
					else if(Arrays.equals(data, new byte[]{(byte) 0xC3,0x01,0x0E}))
					{
						
						mBrokenTipsTextView.setText(getResources().getString(R.string.control_broken));
						if (timer == null) {
							timer = new Timer();
							timer.schedule(new ChangeImageViewTimerTask(R.drawable.car_control), 0, 500);
							new Thread() {
								public void run() {
									SystemClock.sleep(5000);
									// getActivity() is checked because the fragment may be
									// detached during the 5-second sleep. After the text change,
									// the timer keeps blinking for 3 more seconds, 8 seconds in
									// all.
									if (getActivity() != null) {
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												mBrokenTipsTextView.setText(getResources().getString(R.string.delay));
											}
										});
									}
									SystemClock.sleep(3000);
									if (timer != null) {
										timer.cancel();
										timer = null;
									}
								}
							}.start();
						}
						
					}else{
						// 0xC5 status frame: fault bits in the second and third byte
						StackInteger stackInteger=new StackInteger(0);
						// Every read passes the shared StackInteger as both the starting offset
						// and the cursor, so each read begins where that cursor was left by the
						// read before.
						int head=StackReader.ReadUint8(data, stackInteger.getValue(), stackInteger);
					if(head==0xC5){

						   int second=StackReader.ReadUint8(data,stackInteger.getValue(), stackInteger);
						   // Each mask is tested on its own, but every hit writes the same
						   // TextView, so the last set bit in check order wins. For example,
						   // second = 0x11 sets motor and controller, and the text ends as
						   // control_broken_2.
						   int motor=second&0x01;
   					       int lowVoltage=second&0x08;
   					       int controller=second&0x10;
   					       int throttle=second&0x20;
   					       int hall=second&0x40;
   					       
   					       
   					       if (motor==0x01) {
   					    	mBrokenTipsTextView.setText(getResources().getString(R.string.dianji));
   						   }
   					       
   					       if (lowVoltage==0x08) {
   					    	mBrokenTipsTextView.setText(getResources().getString(R.string.low_protect));
   						   }
   					       if (controller==0x10) {
   					    	mBrokenTipsTextView.setText(getResources().getString(R.string.control_broken_2));
   						   }
   					       if(throttle==0x20) {
   					    	mBrokenTipsTextView.setText(getResources().getString(R.string.zhuanba_broken));
   						   }
   					       if(hall==0x40) {
   					    	mBrokenTipsTextView.setText(getResources().getString(R.string.huoer_broken));
   						   } 

   					   // The third byte is checked after all the second-byte bits, so a match here
   					   // replaces any text they set.
   					   int third=StackReader.ReadUint8(data,stackInteger.getValue(), stackInteger);
   					   // This is an exact comparison, not a mask: 0x21 does not match.
   					   if (third==0x20) {
   					    	mBrokenTipsTextView.setText(getResources().getString(R.string.break_broken));
   						   }
					}
					}

					
				}
				break;
			case 2:
				// Shows the fault image; sent at the start of each blink cycle and each time a
				// frame is acted on.
				mBrokenCarImageView.setImageResource(R.drawable.car_broken);
				break;
				
			case 3:
				// obj holds the drawable id boxed by obtainMessage(3, mImageId) in the timer task.
				int imageId = (Integer) msg.obj;
				Log.e("aaaaa", "imageId:" + imageId + ":2130837534");
				mBrokenCarImageView.setImageResource(imageId);
				break;

		    }
		}
	};
	
	/**
	 * Runs on the Timer's own thread and changes no views itself; it only posts messages so the
	 * image changes happen in handleMessage.
	 */
	class ChangeImageViewTimerTask extends TimerTask {
		private int mImageId;
		
		public ChangeImageViewTimerTask(int imageId) {
			mImageId = imageId;
		}
		
		@Override
		public void run() {
			// One cycle: car_broken at once, the target image 300 ms later. With the 500 ms
			// period, car_broken shows for about 300 ms and the target image for about 200 ms.
			Message message = handler.obtainMessage(2);
			message.sendToTarget();
			SystemClock.sleep(300);
			handler.obtainMessage(3, mImageId).sendToTarget();
		}
	}
}
