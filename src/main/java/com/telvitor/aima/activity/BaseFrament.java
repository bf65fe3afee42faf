/*
 * Base fragment for screens hosted in MainActivity. In onCreateView it captures a Toast, the
 * context and the activity. In onAttach it takes the host as its OnFragmentListener, and all
 * replies to the device go through that listener. recvData wraps each message in a ReceiveMessage.
 * When Parameter.isOperation is false, it verifies the device, applies detail data and handles a
 * failed verification, pausing sends while it works. Otherwise it only checks the state and may
 * send "stopAlarm". Connection flags in Parameter are shared state that these methods read and
 * change.
 */
package com.telvitor.aima.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvitor.aima.R;
import com.telvitor.aima.interfaces.OnFragmentListener;
import com.telvitor.aima.interfaces.OnMainListener;
import com.telvitor.aima.utils.Parameter;
import com.telvitor.aima.utils.ReceiveMessage;
import com.telvitor.aima.utils.SendMessage;

public class BaseFrament extends Fragment implements OnMainListener,View.OnClickListener {
	protected Toast mToast;
	protected OnFragmentListener mListener;
	protected Context mContext;
	/**
	 * The cast in onCreateView throws ClassCastException if the host is not MainActivity.
	 */
	protected MainActivity activity;
	
	/**
	 * A flag for this fragment only, separate from Parameter.isConnected. It is set when a
	 * tire-size or learn reply is recognised and cleared when verification fails.
	 */
	private boolean isConnected;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Subclasses must call super.onCreateView before using these fields, as AboutFragment
		// does.
		mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		mContext = getActivity();
		activity = (MainActivity)getActivity();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void recvData(byte[] mMessage) {
		if (!Parameter.isOperation) {
			// Messages of two bytes or fewer are ignored in this branch.
			if (mMessage.length > 2) {
				if (Parameter.isConnected && !Parameter.isStopSend) {
					// Sending is marked as stopped before the START_SLEEP pause, which blocks the
					// calling thread. The flag is cleared after STOP_SLEEP below, but only when
					// isConnected is set and mListener exists; otherwise it stays true.
					Parameter.isStopSend = true;
					try {
						Thread.sleep(Parameter.START_SLEEP);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				String address = Parameter.getToShareStr(mContext, "address");
				ReceiveMessage receiveMessage = new ReceiveMessage(mMessage, mContext, address,activity);
				// The tire-size reply is checked first; the learn reply is checked only when the
				// message is not a tire-size reply.
				if (receiveMessage.isTireSize() && mListener != null) {
					// 发送确认设备是否匹配（如果为正常那么将已连接）
					mListener.sendMessage(SendMessage.verifyMacAddress());
					isConnected = true;
				} else if (receiveMessage.isLearn() && mListener != null) {
					// 发送确认设备是否匹配（如果为正常那么将已连接）
					mListener.sendMessage(SendMessage.learnMacAddress());
					isConnected = true;
				}

				if (isConnected) {
					if (mListener != null) {
						
						// The || short-circuits, so voiceBroadcast runs only when setDetailData
						// returns false.
						if (receiveMessage.setDetailData()||receiveMessage.voiceBroadcast(true,false)) {
							mListener.sendMessage("operation".getBytes());
							
							Log.e("aaaaa", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
							isConnected = true;
						}
						
						// When verification fails, the code turns off auto connect, marks the
						// disconnect as deliberate, clears the saved address, and sends
						// "disconnected". The handler message then clears the address again on the
						// handler's thread.
						if (receiveMessage.isNoVerify()) {
							showToast(R.string.no_verify);
							Parameter.isConnected = false;
							isConnected = false;
							Parameter.isAutoConnected = false;// 不自动连接标志位
							Parameter.isInitiativeNotConnected = true;// 主动断开，无视错误处理
							Parameter.isAutoConnected = false;
							Parameter.savaToSharedStr(mContext, "address", "");
							disConnected();
							Message handlerMessage = handler.obtainMessage(1);
							handlerMessage.sendToTarget();
						}
						try {
							Thread.sleep(Parameter.STOP_SLEEP);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Parameter.isStopSend = false;
					}
				}
			}
		} else {
			String address = Parameter.getToShareStr(mContext, "address");
			ReceiveMessage receiveMessage = new ReceiveMessage(mMessage,
					mContext, address,activity);
			receiveMessage.setDetailData();
			// Only the states 0x10, 0x11 and 0x12 send "stopAlarm"; any other state sends nothing.
			if (receiveMessage.getmState() == 0x10
					|| receiveMessage.getmState() == 0x11
					|| receiveMessage.getmState() == 0x12) {
				if (mListener != null) {
					mListener.sendMessage("stopAlarm".getBytes());
				}
			}
		}
	}

	/**
	 * 发送、主动断开
	 */
	public void disConnected() {
		// Nothing is sent while no listener is attached.
		if (mListener != null) {
			mListener.sendMessage("disconnected".getBytes());
		}
	};

	/**
	 * Built without a Looper argument, this Handler uses the looper of the thread that creates the
	 * fragment. Only what == 1 is handled.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Parameter.savaToSharedStr(mContext, "address", "");
				break;

			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An early return leaves mListener null, so every later sendMessage call in this class is
		// skipped.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		try {
			mListener = (OnFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentListener");

		}
	}

	/**
	 * Places the toast with Gravity.START, using x and y as pixel offsets.
	 */
	public void setToast(int x, int y) {
		if (mToast != null) {
			mToast.setGravity(Gravity.START, x, y);
		}
	}

	public void showToast(int stringId) {
		if (mToast != null) {
			mToast.setText(stringId);
			mToast.show();
		}
	}

	public void showToast(String stringId) {
		if (mToast != null) {
			mToast.setText(stringId);
			mToast.show();
		}
	}

	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * Empty default click handler; subclasses such as AboutFragment override it.
	 */
	@Override
	public void onClick(View v) {
		
	}

}
