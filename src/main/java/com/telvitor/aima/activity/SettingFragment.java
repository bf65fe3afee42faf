/*
 * Settings screen for a connected vehicle. It loads stored preferences through Parameter into
 * three toggles, two seek bars and the tire, voltage and calibration labels, then writes each user
 * change back and sends a matching command byte array through mListener. Sends run on short worker
 * threads that share the static Parameter.isConnected and Parameter.isStopSend flags: a send
 * raises isStopSend and waits START_SLEEP, then lowers it after STOP_SLEEP. Tire and voltage picks
 * go from a list dialog through a worker thread and the UI thread into handler, which saves the
 * pick and sends tireAndEnergy built from tire, voltage and calibration together. The login button
 * relabels itself from the stored User.
 */
package com.telvitor.aima.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvitor.aima.R;
import com.telvitor.aima.adapter.DialogListAdapter;
import com.telvitor.aima.entity.User;
import com.telvitor.aima.utils.LoginUtils;
import com.telvitor.aima.utils.Parameter;
import com.telvitor.aima.utils.SendMessage;

import java.util.ArrayList;

public class SettingFragment extends BaseFrament {
	private ToggleButton mReactionToggleButton;
	private ToggleButton mMobileAlarmToggleButton;
	private ToggleButton mSpeakTipsToggleButton;
	private SeekBar mSeekBar;
	private SeekBar mCalibrationseekBar;
	private Button mSoundOffButton;
	private Button mOpenSeatCushionButton;
	private RelativeLayout mTireRelativeLayout;
	private RelativeLayout mCarVoltageRelativeLayout;
	/**
	 * Choices offered by the tire and voltage dialogs. The first two characters of each entry are
	 * parsed as a number when sent, so every entry must start with two digits.
	 */
	private String[] mTireSize;
	private String[] mCarVoltages;
	private ArrayList<String> mCarVoltageList;
	private ArrayList<String> mTireSizeList;
	private TextView mCarVoltage;
	private TextView mTire;
	private TextView mDistanceTextView;
	private TextView mCalibrationTextView;
	/**
	 * Set once the user confirms the calibration prompt. It is cleared when a drag on that bar
	 * ends or the device reports disconnection. While it is false, a connected touch on the bar is
	 * swallowed.
	 */
	private boolean isModifyCalibration = false;
	/**
	 * Keeps the calibration prompt from opening a second time while one is already showing.
	 */
	private boolean isShowDialog = false;
	private Button mLoginButton;
	/**
	 * Stored user read by setLogin; a positive user_id counts as logged in.
	 */
	private User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);

		mReactionToggleButton = (ToggleButton) view
				.findViewById(R.id.reactionToggleButton_setting);
		mMobileAlarmToggleButton = (ToggleButton) view
				.findViewById(R.id.mobileAlarmToggleButton_setting);
		mSpeakTipsToggleButton = (ToggleButton) view
				.findViewById(R.id.speakTipsToggleButton_setting);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		mCalibrationseekBar = (SeekBar) view.findViewById(R.id.seekBar2);
		mSoundOffButton = (Button) view.findViewById(R.id.soundOff_setting);
		mOpenSeatCushionButton = (Button) view
				.findViewById(R.id.openSeatCushion_setting);
		mCarVoltageRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.carVoltageRelativeLayout_setting);
		mTireRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.tireRelativeLayout_setting);
		mCarVoltage = (TextView) view.findViewById(R.id.carVoltage);
		mTire = (TextView) view.findViewById(R.id.tire);
		mDistanceTextView = (TextView) view
				.findViewById(R.id.distanceTextView_setting);
		mCalibrationTextView = (TextView) view
				.findViewById(R.id.calibrationTextView_setting);
		mLoginButton =  (Button) view.findViewById(R.id.login_button);
		// init runs only after every view is found, since it reads from and wires all of them.
		init();
		return view;
	}

	private void init() {
		mTireSize = new String[] {
				12 + getResources().getString(R.string.cun),
				14 + getResources().getString(R.string.cun),
				16 + getResources().getString(R.string.cun) };
		mCarVoltages = new String[] { "48V", "60V", "72V", "84V" };
		mCarVoltageList = new ArrayList<String>();
		mTireSizeList = new ArrayList<String>();

		for (int i = 0; i < mCarVoltages.length; i++) {
			mCarVoltageList.add(mCarVoltages[i]);
		}
		for (int i = 0; i < mTireSize.length; i++) {
			mTireSizeList.add(mTireSize[i]);
		}
		String mobileAlarm = Parameter.getToShareStr(getActivity(),
				"mobileAlarm");
		String speakTips = Parameter.getToShareStr(getActivity(), "speakTips");
		String reaction = Parameter.getToShareStr(getActivity(), "reaction");
		// Toggles and bars are set from storage before their listeners are attached below, so this
		// restore does not fire the change listeners and re-save or resend each value.
		setToggleButton(reaction, mReactionToggleButton);
		setToggleButton(mobileAlarm, mMobileAlarmToggleButton);
		setToggleButton(speakTips, mSpeakTipsToggleButton);
		setTireData();
		setCarVoltage();
		setReaction();
		setCalibrationseekBar();
		setLogin();
	
		mReactionToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
		mMobileAlarmToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
		mSpeakTipsToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
		mSoundOffButton.setOnClickListener(this);
		mOpenSeatCushionButton.setOnClickListener(this);
		mCarVoltageRelativeLayout.setOnClickListener(this);
		mTireRelativeLayout.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		mCalibrationseekBar.setOnTouchListener(onTouchListener);
		mCalibrationseekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}
	
	private void setLogin() {
		user = LoginUtils.getUser(mContext);
		if(user != null && user.getUser_id() > 0) {
			mLoginButton.setOnClickListener(null);
			mLoginButton.setText(R.string.login_login_out);
			// Logged in: the button asks for confirmation, then stores a new User and calls
			// setLogin again, so the label and click action follow whatever LoginUtils now
			// returns.
			mLoginButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.login_is_login_out);
					builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							User user = new User();
							LoginUtils.setUser(mContext, user);
							setLogin();
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), null);
					builder.show();
				}
			});
		}else{
			mLoginButton.setOnClickListener(null);
			mLoginButton.setText(R.string.login_login);
			// Logged out: opens LoginActivity with request code 2, which onActivityResult matches
			// to refresh this button after a successful login.
			mLoginButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,LoginActivity.class);
					startActivityForResult(intent,2);
				}
			});
		}
	}
	
	private void setToggleButton(String isChecked, ToggleButton toggleButton) {

		// Only "true" or an empty stored value checks the button; null, "false" or any other text
		// leaves it unchecked.
		if ("true".equals(isChecked) || "".equals(isChecked)) {
			toggleButton.setChecked(true);
		} else {
			toggleButton.setChecked(false);
		}
	}

	private void setCalibrationseekBar() {
		// The bar has 23 steps, 0 to 22. A stored 30 or 40 stands for step 21 or 22, while the label
		// shows "3.0" or "4.0".
		mCalibrationseekBar.setMax(22);
		int currentProgress = Parameter.getToShareInt(getActivity(),
				"calibrationseekBar");
		switch (currentProgress) {
		case -1:
			currentProgress = 10;
			break;
		}
		// A stored 30 goes to step 21, and any other value, including the fallback 10, is used as
		// the step directly. The label divides by ten, so a stored 15 shows "1.5".
		mCalibrationseekBar.setProgress(currentProgress == 30 ? 21 : currentProgress);
		double progress = currentProgress / 10.0;
		String currentString = "" + progress;
		mCalibrationTextView.setText(currentString);
	}

	private void setReaction() {
		int currentProgress = Parameter
				.getToShareInt(getActivity(), "seekBar");
		String reaction = Parameter.getToShareStr(getActivity(), "reaction");
		mSeekBar.setMax(6);
		// -1 is taken as unset. The default 4 is written back so that re-enabling reaction later
		// restores 4 onto the bar.
		if (currentProgress == -1) {
			currentProgress = 4;
			Parameter.savaToSharedInt(getActivity(), "seekBar", 4);
		}
		// With reaction switched off, the bar and label show 0 while the stored distance stays, so
		// switching it back on restores the old value.
		if ("false".equals(reaction)) {
			mSeekBar.setProgress(0);
			mDistanceTextView.setText("0");
		} else {
			mSeekBar.setProgress(currentProgress);
			mDistanceTextView.setText(currentProgress + "");
		}
	}

	private void setTireData() {
		String tire = Parameter.getToShareStr(getActivity(), "tire");
		// The fallback label is 14 plus the unit string, the same two-digit prefix that handler
		// and the calibration drag use as their default.
		if (tire == null || "".equals(tire)) {
			mTire.setText(14 + getResources().getString(R.string.cun));
		} else {
			mTire.setText(tire);
		}
	}

	private void setCarVoltage() {
		String carVoltage = Parameter.getToShareStr(getActivity(), "carVoltage");
		if (carVoltage == null || "".equals(carVoltage)) {
			mCarVoltage.setText("48V");
		} else {
			mCarVoltage.setText(carVoltage);
		}
	}

	@Override
	public void recvData(byte[] message) {
		super.recvData(message);
		String data = new String(message);
		// Incoming bytes are compared as text. "refresh" reloads tire, voltage and calibration
		// from storage but not the toggles or the reaction bar. "disConnected" resets both prompt
		// flags so the next connected touch asks again.
		if ("refresh".equals(data)) {
			setTireData();
			setCarVoltage();
			setCalibration();
		}
		if("disConnected".equals(data)) {
			isShowDialog = false;
			isModifyCalibration = false;
		}
		
	}

	private void setCalibration() {
		int progress = Parameter.getToShareInt(mContext, "calibrationseekBar");
		// As in setCalibrationseekBar, an unset value falls back to 10, shown as "1.0".
		switch (progress) {
		case -1:
			progress = 10;
			break;
		}
		// Runs after listeners are attached, so setProgress here also fires onProgressChanged,
		// which rewrites the label. For a stored 30, step 21 is mapped back to 30 and the label
		// again reads "3.0".
		mCalibrationseekBar.setProgress(progress == 30 ? 21 : progress);
		double data = progress / 10.0;
		String showCalibration = data + "";
		mCalibrationTextView.setText(showCalibration);

	}

	@Override
	public void onClick(View v) {
		// Voltage opens the dialog with code 2 and tire with code 1. These codes pick the dialog
		// title in showDialog and the branch in handler.
		switch (v.getId()) {
		case R.id.carVoltageRelativeLayout_setting:
			showDialog(mCarVoltageList, 2);
			break;
		case R.id.tireRelativeLayout_setting:
			showDialog(mTireSizeList, 1);
			break;
		case R.id.openSeatCushion_setting:
			clickSendMessage(SendMessage.seatCushion(true));
			break;
		case R.id.soundOff_setting:
			clickSendMessage(SendMessage.mute(true));
			break;
		}

	}

	/**
	 * If connected and no other send already holds the flag, raises isStopSend and waits
	 * START_SLEEP first. The send still happens when disconnected as long as mListener is set, and
	 * the flag is lowered after STOP_SLEEP in every case.
	 */
	private void clickSendMessage(final byte[] message) {
		new Thread() {
			@Override
			public void run() {
				if (Parameter.isConnected
						&& !Parameter.isStopSend) {
					Parameter.isStopSend = true;
					SystemClock.sleep(Parameter.START_SLEEP);
				}
				if(mListener != null) {
					mListener.sendMessage(message);
				}
				SystemClock.sleep(Parameter.STOP_SLEEP);
				Parameter.isStopSend = false;
			}
		}.start();
	}

	private void showDialog(final ArrayList<String> list,
			final int handlerWhat) {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.create();
		DialogListAdapter adapter = new DialogListAdapter(getActivity(), list);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_list, null);
		ListView listView = (ListView) view.findViewById(R.id.datalist_dialog);
		Button button = (Button) view.findViewById(R.id.cancelButton_dialog);
		TextView titleTextView = (TextView) view
				.findViewById(R.id.title_dialog);
		// Code 1 titles the dialog for tire size and code 2 for voltage; any other value leaves
		// the layout's own title.
		switch (handlerWhat) {
		case 1:
			titleTextView.setText(getResources()
					.getString(R.string.tire_size));
			break;
		case 2:
			titleTextView.setText(getResources().getString(
					R.string.car_voltage));
			break;

		}
		listView.setAdapter(adapter);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The pause runs on a worker thread; the item lookup, the handler message and the
				// dismissal then go back to the UI thread. isStopSend stays raised here and is
				// lowered by the thread that handler starts after sending, so the pause spans the
				// whole save and send.
				new Thread() {
					@Override
					public void run() {
						if (Parameter.isConnected
								&& !Parameter.isStopSend) {
							Parameter.isStopSend = true;
							SystemClock.sleep(Parameter.START_SLEEP);
						}
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								String data = list.get(position);
								Message message = handler.obtainMessage(handlerWhat, data);
								message.sendToTarget();
								dialog.dismiss();
							}
						});
					}
				}.start();
			}

		});
		dialog.setView(view);
		dialog.show();
	}

	/**
	 * One listener serves all three toggles and dispatches on the view id. Each case stores the
	 * new state as "true" or "false" text, the form setToggleButton reads back.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton vButton, final boolean isChecked) {
			switch (vButton.getId()) {
			case R.id.reactionToggleButton_setting:
				Parameter.savaToSharedStr(getActivity(), "reaction",
						isChecked + "");
				// Turning reaction on restores the stored distance onto the bar and sends
				// openReaction with the bar's value; turning it off zeroes the bar and sends
				// closeReaction. Both threads skip the whole sequence, flag handling included,
				// when mListener is null.
				if (isChecked) {
					int currentProgress = Parameter.getToShareInt(
							getActivity(), "seekBar");

					mSeekBar.setProgress(currentProgress);
					new Thread() {

						@Override
						public void run() {
							if(mListener != null) {
								if (Parameter.isConnected
										&& !Parameter.isStopSend) {
									 Parameter.isStopSend = true;
									SystemClock.sleep(Parameter.START_SLEEP);
								}
								mListener.sendMessage(SendMessage
										.openReaction(mSeekBar.getProgress()));
								SystemClock.sleep(Parameter.STOP_SLEEP);
								Parameter.isStopSend = false;
							}
						}

					}.start();
				} else {
					mSeekBar.setProgress(0);
					new Thread() {
						@Override
						public void run() {
							if(mListener != null) {
								if (Parameter.isConnected
										&& !Parameter.isStopSend) {
									 Parameter.isStopSend = true;
									SystemClock.sleep(Parameter.START_SLEEP);
								}
								mListener.sendMessage(SendMessage
										.closeReaction);
								SystemClock.sleep(Parameter.STOP_SLEEP);
								Parameter.isStopSend = false;
							}
						}
					}.start();
				}
				break;
			case R.id.mobileAlarmToggleButton_setting:
				Parameter.savaToSharedStr(getActivity(), "mobileAlarm",
						isChecked + "");
				// The alarm commands are plain text bytes sent without the START_SLEEP wait, and
				// isStopSend is lowered at the end whether or not anything was sent.
				new Thread() {
					public void run() {
						if(mListener != null) {
							if (isChecked) {
								mListener.sendMessage("startAlarm".getBytes());	
							} else {
								mListener.sendMessage("stopAlarm".getBytes());
							}
						}
						Parameter.isStopSend = false;
					};
				}.start();
				break;
			case R.id.speakTipsToggleButton_setting:
				// Speak tips is only stored; no command is sent for it.
				Parameter.savaToSharedStr(getActivity(), "speakTips",
						isChecked + "");
				break;
			}
		}
	};

	
	/**
	 * Receives tire picks (what 1) and voltage picks (what 2) from showDialog. Each branch stores
	 * and shows the pick, then builds tireAndEnergy from it plus the other stored setting and the
	 * stored calibration.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int tireSize;
			int energy;
			switch (msg.what) {
			case 1:
				String data = (String) msg.obj;
				Parameter.savaToSharedStr(getActivity(), "tire", data);
				mTire.setText(data);
				// Example: picking "16" plus the unit gives the substring "16", so tireSize is 16.
				// A stored "72V" gives energy 72, and a stored calibration of -1 is sent as 10.
				data = data.substring(0, 2);
				Log.e("aaaaa", "data1:" + data);
				tireSize = Integer.parseInt(data);
				String energyStr = Parameter.getToShareStr(getActivity(),
						"carVoltage");
				if (energyStr == null || "".equals(energyStr)) {
					// With no stored voltage, the label default of setCarVoltage is sent.
					energyStr = "48V";
				}
				energy = Integer.parseInt(energyStr.substring(0, 2));
				int calibration = Parameter.getToShareInt(mContext,
						"calibrationseekBar");
				switch (calibration) {
				case -1:
					calibration = 10;
					break;
				}
				if(mListener != null) {
					mListener.sendMessage(SendMessage.tireAndEnergy(tireSize,
							energy, calibration));
				}
				break;
			case 2:
				String data2 = (String) msg.obj;
				Parameter.savaToSharedStr(getActivity(), "carVoltage", data2);
				mCarVoltage.setText(data2);
				data2 = data2.substring(0, 2);
				Log.e("aaaaa", "data2:" + data2);
				String tireStr = Parameter.getToShareStr(getActivity(), "tire");
				if (tireStr == null || "".equals(tireStr)) {
					// Default tire text starting with "14", matching the label fallback in
					// setTireData.
					tireStr = "14\u5bf8";
				}
				tireSize = Integer.parseInt(tireStr.substring(0, 2));
				energy = Integer.parseInt(data2);
				int calibration2 = Parameter.getToShareInt(mContext,	"calibrationseekBar");
				switch (calibration2) {
				case -1:
					calibration2 = 10;
					break;
				}
				if(mListener != null) {
					mListener.sendMessage(SendMessage.tireAndEnergy(tireSize,
							energy, calibration2));
				}
				break;
			}
			// After STOP_SLEEP, lowers the isStopSend flag raised by showDialog's worker thread,
			// without blocking the UI thread. If the flag is already low, nothing waits.
			new Thread() {
				public void run() {
					if (Parameter.isStopSend) {
						SystemClock.sleep(Parameter.STOP_SLEEP);
						Parameter.isStopSend = false;
					}
				};
			}.start();
		}
	};

	/**
	 * Gates the calibration bar while connected: an unconfirmed touch disables the bar and opens a
	 * single confirmation dialog. Returning true consumes the touch so the bar does not move, and
	 * false passes it on to the SeekBar. When disconnected, every touch goes through without a
	 * prompt.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.seekBar2:
				if (Parameter.isConnected) {
					if (!isModifyCalibration) {
						mCalibrationseekBar.setEnabled(false);
					}
					if (!isModifyCalibration && !isShowDialog) {
						isShowDialog = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle(getResources().getString(R.string.tips));
						builder.setMessage(getResources().getString(
								R.string.isModifyCalibration));
						builder.setPositiveButton(
								getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Confirm lets the next touches reach the bar. The flag is
										// cleared again when the drag ends in onStopTrackingTouch,
										// so each adjustment needs its own confirmation.
										isModifyCalibration = true;
										isShowDialog = false;
										mCalibrationseekBar.setEnabled(true);

									}
								});

						builder.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										isShowDialog = false;
										isModifyCalibration = false;
										mCalibrationseekBar.setEnabled(true);
									}
								});

						// Dismissing by back or an outside tap re-enables the bar but leaves
						// isModifyCalibration false, so touches are still consumed and the next
						// touch asks again.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								isShowDialog = false;
								mCalibrationseekBar.setEnabled(true);
							}
						});
						builder.show();
					}
				}else{
					return false;
				}
			}

			// Reached for any view; the listener is set only on the calibration bar.
			if (isModifyCalibration) {
				return false;
			} else {
				return true;
			}

		}
	};

	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(final SeekBar seekBar) {
			switch (seekBar.getId()) {
			case R.id.seekBar:
				String reaction = Parameter.getToShareStr(getActivity(),
						"reaction");
				// With reaction off, the drag is undone to 0 and is neither stored nor sent.
				if ("false".equals(reaction)) {
					showToast(R.string.reaction_closed);
					mSeekBar.setProgress(0);
					break;
				}
				Parameter.savaToSharedInt(getActivity(), "seekBar",
						seekBar.getProgress());
				new Thread() {
					public void run() {
						if (Parameter.isConnected
								&& !Parameter.isStopSend) {
							Parameter.isStopSend = true;
							SystemClock.sleep(Parameter.START_SLEEP);
						}
						if(mListener != null) {
							mListener.sendMessage(SendMessage
									.openReaction(seekBar.getProgress()));
						}
						SystemClock.sleep(Parameter.STOP_SLEEP);
						Parameter.isStopSend = false;
					};
				}.start();
				break;
			// Builds the same tireAndEnergy message as handler, using the same defaults, but sends
			// it without the isStopSend wait. For example, step 15 with no stored tire or voltage
			// sends tire 14, energy 48 and calibration 15.
			case R.id.seekBar2:
				String tireStr = Parameter.getToShareStr(getActivity(),	"tire");
				if (tireStr == null || "".equals(tireStr)) {
					tireStr = "14\u5bf8";
				}
				int tireSize = Integer.parseInt(tireStr.substring(0, 2));
				String energyStr = Parameter.getToShareStr(getActivity(), "carVoltage");
				if (energyStr == null || "".equals(energyStr)) {
					energyStr = "48V";
				}
				int energy = Integer.parseInt(energyStr.substring(0, 2));
				int calibration = seekBar.getProgress();
				// the two top steps of the bar stand for 3.0 and 4.0
				switch (calibration) {
				case 21:
					calibration = 30;
					break;
				case 22:
					calibration = 40;
					break;
				}
				Parameter.savaToSharedInt(getActivity(), "calibrationseekBar",calibration);
				if(mListener != null) {
					mListener.sendMessage(SendMessage.tireAndEnergy(
							tireSize,
							energy, calibration));
				}
				// Ending the drag withdraws the confirmation, so the next touch while connected
				// asks again.
				isModifyCalibration = false;
				isShowDialog = false;
				break;
			}

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Fires for user drags and for programmatic setProgress alike, so both labels stay in step
		// with their bars. For the calibration bar, steps other than the top two show step divided
		// by ten, so step 7 shows "0.7".
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.seekBar:
				mDistanceTextView.setText(progress + "");
				break;
			case R.id.seekBar2:
				switch (progress) {
				case -1:
					progress = 10;
					break;
				case 21:
					progress = 30;
					break;
				case 22:
					progress = 40;
					break;
				}
				double calibration = progress / 10.0;
				mCalibrationTextView.setText(calibration + "");
				break;
			}

		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is the one the login button uses; on success the button relabels from the
		// newly stored user.
		if(resultCode == Activity.RESULT_OK && requestCode == 2) {
			setLogin();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

 
}
