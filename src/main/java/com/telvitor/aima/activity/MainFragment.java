/*
 * Drives a vehicle dashboard screen: buttons send lock, unlock, start and find-car commands
 * through mListener, and byte packets that arrive in recvData are parsed and posted as Message
 * codes to the handler, which updates lamps, the energy gauge, the temperature text and a rotating
 * speed pointer. Sending is paced through the shared static flag Parameter.isStopSend. The first
 * command of a burst waits START_SLEEP before going out, and a background thread clears the flag
 * after a hold so the next burst waits again. An alarm state starts mFlickerTimer, which blinks
 * the alarm lamp by posting LIGHT_TIP and DARK_TIP, and lock, unlock, start or disconnect stop it.
 */
package com.telvitor.aima.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.aima.R;
import com.telvitor.aima.entity.Data;
import com.telvitor.aima.utils.Parameter;
import com.telvitor.aima.utils.ReceiveMessage;
import com.telvitor.aima.utils.SendMessage;
import com.telvitor.aima.utils.SpeedAndTempertura;
import com.telvitor.aima.utils.ToastNoRepeatUtil;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds its view in onCreateView and acts as the click listener for the dial through the
 * overridden onClick.
 */
public class MainFragment extends BaseFrament {

    /**
     * 输出LOG
     **/
    private final String TAG = "MainFragment";

    /**
     * Codes for handler Message.what; recvData and FlickerTimerTask post them so that the widget
     * changes run in handleMessage.
     */
    private static final int DATA = 1; // 从蓝牙得到的数据
    private static final int LIGHT_TIP = 2; // 报警信号
    private static final int DISCONNECTED = 3; // 与车连接断开
    private static final int LIGHT_LOCK = 4; // 上锁
    private static final int LIGHT_UNLOCK = 5; // 开锁
    private static final int LIGHT_START = 6; // 发动
    private static final int CONNECTED = 7; // 与车连接
    private static final int DARK_TIP = 8; // 取消报警信号

    private static final int SEND = 9;

    private static final int SEND_TOAST = 10;

    /**
     * Posted 5 s after a first dial tap, to close the window in which a second tap switches to
     * landscape.
     */
    private static final int SPEED_ACTIVITY = 11;

    /**
     * ***********************控件
     **/
    private ImageView mLockImageView; // 上锁
    private ImageView mUnlockImageView; // 开锁
    private ImageView mStartImageView; // 发动
    private ImageView mTipImageView; // 报警信号

    private Button mLockButton;
    private Button mUnlockButton;
    private Button mStartButton;
    private Button mFindCarButton;

    private ImageView mDialImageView; // 速度变更dial
    private TextView mTemperatureTextView; // 温度
    private TextView mEnergyTextView; // 百分比
    private ImageView mEnergyImageView; // 能量
    private ImageView mPointerImageView; // 指针
    private ImageView mCarConnectImageView; // 与车连接线
    // -------------------控件

    /**
     * ***计时器
     ***/
    private Timer mFlickerTimer;// 闪烁计时器

    /**
     * ***************************变量
     **/
    private static boolean isSend = false;

    private boolean isStopShows = false;
    /** 是否已发动 **/
    private boolean isStart = false;

    private boolean isLongPresss = false;

    /**
     * The pointer animation now running; setPointer cancels it before starting the next so that
     * two rotations never overlap.
     */
    private RotateAnimation animation;

    /**
     * Set true by setPointer just before it cancels a running animation, and false again in
     * onAnimationStart. This lets the cancelled animation's onAnimationEnd see that it was
     * interrupted and leave oldDegree alone.
     */
    private boolean isStopAnimation = false;
    /**
     * oldDegree is the angle the next animation starts from, and lastDegress is the target of the
     * animation last started. The two timestamps let setPointer estimate how far an interrupted
     * rotation got.
     */
    private double oldDegree = 0;
    private double lastDegress;
    private long mStartAnimationTime;
    private long mEndAnimationTime;

    /**
     * True between a first dial tap and either a second tap or the SPEED_ACTIVITY message 5 s
     * later.
     */
    private boolean isIntoSpeedActivity = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout's root layout parameters are not applied against
        // the container.
        View view = inflater.inflate(R.layout.fragment_main, null);

        mLockButton = (Button) view.findViewById(R.id.lockButton_main);
        mUnlockButton = (Button) view.findViewById(R.id.unlockButton_main);
        mStartButton = (Button) view.findViewById(R.id.startButton_main);
        mFindCarButton = (Button) view.findViewById(R.id.findCarButton_main);
        mTemperatureTextView = (TextView) view
                .findViewById(R.id.temperatureTextView_main);
        mEnergyTextView = (TextView) view
                .findViewById(R.id.energyTextView_main);
        mEnergyImageView = (ImageView) view
                .findViewById(R.id.energyImageView_main);
        mLockImageView = (ImageView) view.findViewById(R.id.lockStae_main);
        mUnlockImageView = (ImageView) view.findViewById(R.id.unlockStae_main);
        mStartImageView = (ImageView) view.findViewById(R.id.startStae_main);
        mTipImageView = (ImageView) view.findViewById(R.id.tipStae_main);
        mPointerImageView = (ImageView) view
                .findViewById(R.id.pointerImageView_main);
        mCarConnectImageView = (ImageView) view
                .findViewById(R.id.carConnectImageView_main);
        mDialImageView = (ImageView) view.findViewById(R.id.dialView);

        // If a link already exists when the view is built, the link line is shown at once instead
        // of waiting for the next packet.
        if (Parameter.isConnected) {
            mCarConnectImageView.setImageResource(R.drawable.car_line_on);
        }
        int resource;
        // Screens under 1000 px high (Parameter.HEIGHT) get a different pointer drawable and
        // smaller temperature text.
        if (Parameter.HEIGHT < 1000) {
            resource = R.drawable.zhizhen800;
            mTemperatureTextView.setTextSize(10);
        } else {
            resource = R.drawable.zhizhen03;
        }
        mPointerImageView.setImageResource(resource);

        // Lock uses a plain click listener rather than onTouchListener. While the vehicle is
        // started (isStart, set by LIGHT_START), lock is refused with a toast.
        mLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStart) {
                    ToastNoRepeatUtil.show(getActivity(), getString(R.string.lock_is_start),
                            Toast.LENGTH_SHORT);
                } else {
                    // sendMessage may wait START_SLEEP, so it runs off the UI thread; lock holds
                    // 1 s before its burst ends.
                    new Thread() {
                        @Override
                        public void run() {
                            sendMessage(SendMessage.lock);
                            SystemClock.sleep(1000);
                            Parameter.isStopSend = false;
                        }
                    }.start();
                }
            }
        });
        // The other three buttons share onTouchListener, which sends only when the finger is
        // lifted inside the button.
        mUnlockButton.setOnTouchListener(onTouchListener);
        mStartButton.setOnTouchListener(onTouchListener);
        mFindCarButton.setOnTouchListener(onTouchListener);

        mDialImageView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialView:
                // Dial taps do nothing while disconnected. Example: taps at 0 s and 3 s send
                // "landscape"; taps at 0 s and 6 s only arm the window again, because
                // SPEED_ACTIVITY cleared it at 5 s.
                if (Parameter.isConnected) {
                    if (!isIntoSpeedActivity) {
                        isIntoSpeedActivity = true;
                        handler.sendEmptyMessageDelayed(SPEED_ACTIVITY, 5000);
                    } else {
                        isIntoSpeedActivity = false;
                        // Parameter.isLandscape keeps "landscape" from being sent again once set,
                        // and mListener must exist to send it.
                        if (!Parameter.isLandscape) {
                            if (mListener != null) {
                                Parameter.isLandscape = true;
                                mListener.sendMessage("landscape".getBytes());
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its task no longer posts LIGHT_TIP and DARK_TIP after the
        // fragment is gone.
        if (mFlickerTimer != null) {
            mFlickerTimer.cancel();
            mFlickerTimer = null;
        }
        super.onDestroy();
    }

    /**
     * 发送命令
     **/
    private void sendMessage(byte[] data) {
        // The first call of a burst (connected, no burst open) claims Parameter.isStopSend and
        // blocks for START_SLEEP before sending. Calls made while the flag is held send at once.
        // The caller must clear the flag after its hold, and because this method can block, it
        // must not run on the UI thread. mListener must be non-null here.
        if (Parameter.isConnected && !Parameter.isStopSend) {
            Parameter.isStopSend = true;
            try {
                Thread.sleep(Parameter.START_SLEEP);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mListener.sendMessage(data);
    }

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Converts the touch point from view-local to parent coordinates so it can be tested
            // against the view's own bounds. Example: left=100, right=300, getX()=30 gives x=130,
            // which is inside.
            int left = v.getLeft();
            int top = v.getTop();
            int right = v.getRight();
            int bottom = v.getBottom();
            float x = left + event.getX();
            float y = top + event.getY();

            cancelToast();

            switch (event.getAction()) {
                // Pressing one button disables the other three, so only one command can be held at
                // a time.
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    switch (v.getId()) {
                        case R.id.lockButton_main:
                            mUnlockButton.setEnabled(false);
                            mFindCarButton.setEnabled(false);
                            mStartButton.setEnabled(false);
                            break;
                        case R.id.unlockButton_main:
                            mFindCarButton.setEnabled(false);
                            mStartButton.setEnabled(false);
                            mLockButton.setEnabled(false);
                            break;
                        case R.id.startButton_main:
                            mUnlockButton.setEnabled(false);
                            mFindCarButton.setEnabled(false);
                            mLockButton.setEnabled(false);
                            break;
                        case R.id.findCarButton_main:
                            mUnlockButton.setEnabled(false);
                            mStartButton.setEnabled(false);
                            mLockButton.setEnabled(false);
                            break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging out of the button drops its pressed look, and lifting there later
                    // sends nothing.
                    if (x < left || x > right || y < top || y > bottom) {
                        v.setPressed(false);
                    }
                    break;
                // Every button is re-enabled and un-pressed on release or cancel, whichever one was
                // held; a cancelled press sends nothing.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mUnlockButton.setEnabled(true);
                    mFindCarButton.setEnabled(true);
                    mStartButton.setEnabled(true);
                    mLockButton.setEnabled(true);

                    mUnlockButton.setPressed(false);
                    mFindCarButton.setPressed(false);
                    mStartButton.setPressed(false);
                    mLockButton.setPressed(false);

                    // A cancelled gesture, or a release outside the bounds, returns true at once,
                    // before any thread starts, so no command goes out.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL
                            || x < left || x > right || y < top || y > bottom) {
                        return true;
                    } else {
                        // Sending runs on a new thread because sendMessage and send may sleep.
                        // Only unlock, start and find-car have send cases here.
                        new Thread() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    switch (v.getId()) {
                                        case R.id.unlockButton_main:
                                            sendMessage(SendMessage.unlock);
                                            break;

                                        case R.id.startButton_main:
                                            send();
                                            break;
                                        case R.id.findCarButton_main:
                                            sendMessage(SendMessage.findCar);
                                            break;
                                    }
                                }
                                // After the command, the lock id holds 1 s and every other id
                                // holds STOP_SLEEP before clearing isStopSend. For start, send()
                                // runs its own thread with its own hold, and both threads clear
                                // the flag.
                                if (v.getId() == R.id.lockButton_main) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        Thread.sleep(Parameter.STOP_SLEEP);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Parameter.isStopSend = false;
                            }
                        }.start();
                    }
                    break;
            }
            // Returning false lets the Button's own touch handling still run for every event not
            // stopped above.
            return false;
        }

    };

    /**
     * Start command with the same burst pacing as sendMessage, but run on a thread of its own. It
     * waits START_SLEEP only when it opens the burst, always holds STOP_SLEEP after sending, then
     * releases the flag.
     */
    private void send() {
        new Thread() {
            @Override
            public void run() {
                if (Parameter.isConnected && !Parameter.isStopSend) {
                    Parameter.isStopSend = true;
                    try {
                        Thread.sleep(Parameter.START_SLEEP);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mListener.sendMessage(SendMessage.start);
                SystemClock.sleep(Parameter.STOP_SLEEP);
                Parameter.isStopSend = false;

            }
        }.start();

    }

    /**
     * 接收蓝牙数据
     **/
    @Override
    public void recvData(byte[] buffer) {
        super.recvData(buffer);

        // Buffer length is a quick filter before the string compare: "connected" has 9 bytes and
        // "disConnected" has 12. A buffer of either length with other content falls through to
        // vehicle parsing.
        switch (buffer.length) {
            case 9:
                String s = new String(buffer);
                if ("connected".equals(s)) {
                    Message msg = handler.obtainMessage(CONNECTED);
                    msg.sendToTarget();
                    return;
                }
                break;
            case 12:
                String string = new String(buffer);
                if ("disConnected".equals(string)) {
                    Message message = handler.obtainMessage(DISCONNECTED);
                    message.sendToTarget();
                    return;
                }
                break;
        }

        // Any packet that is not one of these two control strings lights the link line while
        // Parameter.isConnected is true.
        if (Parameter.isConnected) { // 无论什么情况 接收到消息就与车联接上
            Message msg = handler.obtainMessage(CONNECTED);
            msg.sendToTarget();
        }

        // ReceiveMessage gets the raw bytes along with the stored "address" value.
        String address = Parameter.getToShareStr(mContext, "address");
        ReceiveMessage receiveMessage = new ReceiveMessage(buffer, mContext, address, activity);
        // Telemetry fields are copied into a Data object and handed to the handler, so the widgets
        // are changed in handleMessage and not here.
        if (receiveMessage.setDetailData()) {
            Data data = new Data();
            data.setmTemperature(receiveMessage.getTemperature());
            data.setmEnergy(receiveMessage.getMenergy());
            data.setmSpeed(receiveMessage.getSpeed());
            data.setmState(receiveMessage.getmState());
            Message msg = handler.obtainMessage(DATA, data);
            msg.sendToTarget();

        } else if (receiveMessage.isStopAlarm()) {

            // Parameter.isAlarm is cleared only when a blink timer was running. The STOP_SLEEP
            // sleep blocks whatever thread called recvData before DARK_TIP is posted.
            if (mFlickerTimer != null) {
                Parameter.isAlarm = false;
                mFlickerTimer.cancel();
                mFlickerTimer = null;
            }
            try {
                Thread.sleep(Parameter.STOP_SLEEP);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(DARK_TIP);
            msg.sendToTarget();
        } else if (receiveMessage.voiceBroadcast(false, false)) {
            // After voiceBroadcast(false, false) returns true, only these two exact three-byte
            // packets change a lamp: the first posts LIGHT_UNLOCK and the second LIGHT_LOCK. Any
            // other packet is ignored.
            if (Arrays.equals(buffer, new byte[]{(byte) 0xC3, 0x01, 0x0D})) {
                Message message = handler.obtainMessage(LIGHT_UNLOCK);
                message.sendToTarget();
            } else if (Arrays.equals(buffer, new byte[]{(byte) 0xC3, 0x01, 0x0C})) {
                Message message = handler.obtainMessage(LIGHT_LOCK);
                message.sendToTarget();
            }
        }
    }

    /**
     * 定时器 flickertime只用在报警
     **/
    class FlickerTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = handler.obtainMessage(LIGHT_TIP);
            msg.sendToTarget();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message message = handler.obtainMessage(DARK_TIP);
            message.sendToTarget();
        }
    }

    /**
     * Handler消息机制
     **/
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On disconnect the alarm blink stops, the pointer swings to 0 and every indicator
                // is reset to off. The vehicle is also told to stop alarming.
                case DISCONNECTED:
                    // The pointer swings back to 0 over 915 ms, the same duration setSpeed uses.
                    setPointer(0, 915);
                    if (mFlickerTimer != null) {
                        mFlickerTimer.cancel();
                        mFlickerTimer = null;
                        Parameter.isAlarm = false;
                    }
                    if (mListener != null) {
                        mListener.sendMessage("stopAlarm".getBytes());
                    }

                    if (mTipImageView != null) {
                        mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
                    }
                    if (mUnlockImageView != null) {
                        mUnlockImageView.setImageResource(R.drawable.zhuangtai_jiesuo_off);
                    }
                    if (mLockImageView != null) {
                        mLockImageView.setImageResource(R.drawable.zhuangtai_sock_off);
                    }
                    if (mStartImageView != null) {
                        mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_off);
                    }
                    if (mCarConnectImageView != null) {
                        mCarConnectImageView.setImageResource(R.drawable.car_line_off);
                    }
                    if (mEnergyImageView != null) {
                        mEnergyImageView.setImageResource(R.drawable.energy_0);
                    }
                    setEnergy(0);
                    setTempertura(0);

                    break;
                case DATA:
                    // Any telemetry packet also proves the link, so the link line is lit.
                    mCarConnectImageView.setImageResource(R.drawable.car_line_on);
                    Data data = (Data) msg.obj;
                    int state = data.getmState();

                    // State codes 16–18 are re-posted as lamp messages, which run after this DATA
                    // case has finished. Other codes only refresh the gauges.
                    switch (state) {
                        case 15:// 报警
                            Log.e(TAG, "收到报警信号了");
                            // Any running timer is cancelled before a new one is made, so repeated
                            // alarm packets restart the blink instead of stacking timers.
                            if (mFlickerTimer != null) {
                                mFlickerTimer.cancel();
                                mFlickerTimer = null;
                            }
                            if (mFlickerTimer == null) {
                                Log.e(TAG, "Main开始定时器了");
                                mFlickerTimer = new Timer();
                                mFlickerTimer.schedule(new FlickerTimerTask(), 0, 1000);
                            }
                            break;
                        case 16: // 上锁
                            Message msg1 = handler.obtainMessage(LIGHT_LOCK);
                            msg1.sendToTarget();
                            break;
                        case 17:// 开锁
                            Message msg2 = handler.obtainMessage(LIGHT_UNLOCK);
                            msg2.sendToTarget();
                            break;
                        case 18:// 发动
                            Message msg3 = handler.obtainMessage(LIGHT_START);
                            msg3.sendToTarget();
                            break;

                    }
                    // Raw values are converted by SpeedAndTempertura. Energy then goes through
                    // setVoltagePercent, so the gauge only ever shows multiples of 10.
                    int temperature = data.getmTemperature();
                    int energy = data.getmEnergy();
                    int celsius = (int) SpeedAndTempertura.getTemperrature(temperature);
                    int vol = setVoltagePercent(SpeedAndTempertura.getEnergy(energy));
                    int mSpeed = data.getmSpeed();
                    setSpeed(mSpeed);// 设置速度
                    setTempertura(celsius);
                    setEnergy(vol);
                    break;
                case LIGHT_TIP:
                    // LIGHT_TIP also clears isStart, so while the alarm blinks the lock button is
                    // accepted again.
                    isStart = false;
                    if (mTipImageView != null) {
                        mTipImageView.setImageResource(R.drawable.zhuangtai_tips_on);
                        mUnlockImageView.setImageResource(R.drawable.zhuangtai_jiesuo_off);
                        mLockImageView.setImageResource(R.drawable.zhuangtai_sock_off);
                        mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_off);
                    }
                    break;
                case LIGHT_LOCK:
                    // Lock, unlock and start each stop the blink, tell the vehicle "stopAlarm" and
                    // light only their own lamp.
                    isStart = false;
                    if (mFlickerTimer != null) {
                        mFlickerTimer.cancel();
                        mFlickerTimer = null;
                        Parameter.isAlarm = false;
                    }
                    if (mListener != null) {
                        mListener.sendMessage("stopAlarm".getBytes());
                    }

                    if (mLockImageView != null) {
                        mLockImageView.setImageResource(R.drawable.zhuangtai_sock_on);
                        mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_off);
                        mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
                        mUnlockImageView.setImageResource(R.drawable.zhuangtai_jiesuo_off);
                    }
                    break;
                case LIGHT_UNLOCK:
                    isStart = false;
                    if (mFlickerTimer != null) {
                        mFlickerTimer.cancel();
                        mFlickerTimer = null;
                        Parameter.isAlarm = false;
                    }
                    if (mListener != null) {
                        mListener.sendMessage("stopAlarm".getBytes());
                    }

                    if (mUnlockImageView != null) {
                        mUnlockImageView.setImageResource(R.drawable.zhuangtai_jiesuo_on);
                        mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
                        mLockImageView.setImageResource(R.drawable.zhuangtai_sock_off);
                        mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_off);
                    }
                    break;
                case LIGHT_START:
                    // From here until the next lock, unlock, alarm or DARK_TIP message, the lock
                    // button only shows a toast.
                    isStart = true;// 发动后不能上锁
                    if (mFlickerTimer != null) {
                        mFlickerTimer.cancel();
                        mFlickerTimer = null;
                        Parameter.isAlarm = false;
                    }
                    if (mListener != null) {
                        mListener.sendMessage("stopAlarm".getBytes());
                    }

                    if (mStartImageView != null) {
                        mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_on);
                        mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
                        mLockImageView.setImageResource(R.drawable.zhuangtai_sock_off);
                        mUnlockImageView.setImageResource(R.drawable.zhuangtai_jiesuo_off);
                    }
                    break;
                case CONNECTED:
                    if (mCarConnectImageView != null) {
                        mCarConnectImageView.setImageResource(R.drawable.car_line_on);
                    }
                    break;
                case DARK_TIP:
                    // Each blink-off clears isStart as well, just as LIGHT_TIP does.
                    isStart = false;
                    if (mTipImageView != null) {
                        mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
                    }
                    break;
                case SPEED_ACTIVITY:
                    isIntoSpeedActivity = false;
                    break;
            }
        }
    };

    /**
     * 设置当前电量
     **/
    private void setEnergy(int nowEnergy) {
        // The value is clamped to 0..100, then a drawable is chosen per 10 % band, with text red
        // below 20. Example: 35 gives energy_30, green, "35%"; 150 gives energy_100, "100%".
        if (nowEnergy > 100) {
            nowEnergy = 100;
        }
        if (nowEnergy < 0) {
            nowEnergy = 0;
        }

        if (nowEnergy < 10) {
            mEnergyImageView.setImageResource(R.drawable.energy_0);
            mEnergyTextView.setTextColor(Color.RED);
        } else if (nowEnergy < 20) {
            mEnergyTextView.setTextColor(Color.RED);
            mEnergyImageView.setImageResource(R.drawable.energy_10);
        } else if (nowEnergy < 30) {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_20);
        } else if (nowEnergy < 40) {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_30);
        } else if (nowEnergy < 50) {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_40);
        } else if (nowEnergy < 60) {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_50);
        } else if (nowEnergy < 70) {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_60);
        } else if (nowEnergy < 80) {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_70);
        } else if (nowEnergy < 90) {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_80);
        } else if (nowEnergy < 100) {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_90);
        } else {
            mEnergyTextView.setTextColor(Color.GREEN);
            mEnergyImageView.setImageResource(R.drawable.energy_100);
        }

        mEnergyTextView.setText(nowEnergy + "%");
    }

    /**
     * 设置温度
     **/
    private void setTempertura(int temper) {
        // Colour bands: (-35,0] red, (0,40] green, (40,85] red. A value outside all bands, such as
        // -40 or 90, keeps the previous colour, but the text is always updated.
        if (temper > -35 && temper <= 0) {
            mTemperatureTextView.setTextColor(Color.RED);
        } else if (temper > 0 && temper <= 25) {
            mTemperatureTextView.setTextColor(Color.GREEN);
        } else if (temper > 25 && temper <= 40) {
            mTemperatureTextView.setTextColor(Color.GREEN);
        } else if (temper > 40 && temper <= 85) {
            mTemperatureTextView.setTextColor(Color.RED);
        }

        mTemperatureTextView.setText(temper + "°" + "C");
    }

    /**
     * 设置速度
     **/

    private void setSpeed(int reSpeed) {
        Log.e(TAG, "接收到的速度：" + reSpeed);
        // A negative angle from speed2Angle is ignored, and the pointer stays where it is.
        int position = SpeedAndTempertura.speed2Angle(mContext, reSpeed);
        if (position >= 0) {
            setPointer(position, 915);
        }
    }

    /**
     * 根据电压算出能量百分比
     **/
    private int setVoltagePercent(double gress) {
        int energy = 0;
        // 根据电池电压得到电量百分比
        String voltageType = Parameter.getToShareStr(mContext, "carVoltage");
        if (voltageType == null || "".equals(voltageType)) {
            voltageType = "60V";
        }
        voltageType = voltageType.substring(0, 2);
        int voltage;
        try {
            voltage = Integer.parseInt(voltageType);
        } catch (Exception e1) {
            e1.printStackTrace();
            voltage = 60;
        }
        // These defaults also apply to any voltage other than 48, 60, 72 or 84. jiao is the 20 %
        // threshold, and each judge step above or below it is one 10 % band.
        double judge = 0.75;
        int jiao = 52;
        switch (voltage) {
            case 60:
                judge = 0.75;
                jiao = 52;
                break;
            case 48:
                judge = 0.75;
                jiao = 42;
                break;
            case 72:
                judge = 1.125;
                jiao = 63;
                break;
            case 84:
                judge = 1.25;
                jiao = 74;
                break;
        }
        // The first threshold not exceeded picks the band. Example for 60 V: 52.4 is above 52 and
        // at most 52.75, so the result is 30. For 48 V: 41.0 is above 40.5 and at most 41.25, so
        // the result is 10. Anything above jiao + 7·judge gives 100.
        if (gress <= jiao - 2 * judge) {
            energy = 0;
        } else if (gress <= jiao - 1 * judge) {
            energy = 10;
        } else if (gress <= jiao + 0 * judge) {
            energy = 20;
        } else if (gress <= jiao + 1 * judge) {
            energy = 30;
        } else if (gress <= jiao + 2 * judge) {
            energy = 40;
        } else if (gress <= jiao + 3 * judge) {
            energy = 50;
        } else if (gress <= jiao + 4 * judge) {
            energy = 60;
        } else if (gress <= jiao + 5 * judge) {
            energy = 70;
        } else if (gress <= jiao + 6 * judge) {
            energy = 80;
        } else if (gress <= jiao + 7 * judge) {
            energy = 90;
        } else {
            energy = 100;
        }

        return energy;
    }

    /**
     * 修改指针角度，从当前位置动画转到新角度
     */
    private void setPointer(final double degress, final long duration) {
        // The angle is clamped to 0..212 degrees before it is used.
        final double speed;
        if (degress < 0) {
            speed = 0;
        } else if (degress > 212) {
            speed = 212;
        } else {
            speed = degress;
        }
        // Requires the host to be a MainActivity. If the fragment is detached, getActivity() is
        // null and the pointer is not moved.
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isStopAnimation = true;
                    Log.e(TAG, "停止动画" + oldDegree);
                    mEndAnimationTime = System.currentTimeMillis();
                    // If a previous animation was started (the timestamp is 0 before the first
                    // one), its reached angle is estimated linearly from elapsed time. Example:
                    // from 0 toward 100 over 915 ms, interrupted after 457.5 ms, gives 0 + 457.5 ×
                    // 100/915 = 50. The accelerate-decelerate curve makes this an approximation.
                    if (mStartAnimationTime != 0) {
                        if ((mEndAnimationTime - mStartAnimationTime) < duration) {
                            oldDegree += (mEndAnimationTime - mStartAnimationTime) * ((lastDegress - oldDegree) / duration);
                        } else {
                            oldDegree = lastDegress;
                        }
                    }
                    lastDegress = speed;
                    // Cancelling ends the old animation while isStopAnimation is true, so its
                    // listener does not overwrite the oldDegree just computed.
                    if (animation != null) {
                        animation.cancel();
                        animation = null;
                    }

                    Log.e(TAG, "开始动画速度" + oldDegree);
                    animation = new RotateAnimation((float) oldDegree,
                            (float) speed, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(duration);// 旋转时间
                    // Without fill-after the view would snap back to its drawn angle when the
                    // rotation ends.
                    animation.setFillAfter(true); // 不恢复原位
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation.setAnimationListener(new MyAnimationListener((float) speed));
                    mPointerImageView.startAnimation(animation);
                    mStartAnimationTime = System.currentTimeMillis();

                }
            });
        }

    }

    /**
     * Carries one animation's target angle so that, when that animation ends on its own, the next
     * rotation starts from exactly that angle.
     */
    class MyAnimationListener implements Animation.AnimationListener {
        private float targetDegrees;

        public MyAnimationListener(float targetDegrees) {
            this.targetDegrees = targetDegrees;
        }

        @Override
        public void onAnimationStart(Animation arg0) {
            isStopAnimation = false;
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // Only a natural end commits the target. After an interrupt, oldDegree keeps the
            // estimate from setPointer.
            if (!isStopAnimation) {
                oldDegree = targetDegrees;
                Log.e(TAG, "isStopAnimation动画结束");
            }

        }
    }
}
