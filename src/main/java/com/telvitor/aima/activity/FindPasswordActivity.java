/*
 * Lets a user reset a forgotten password on the registration layout, using a phone number, a new
 * password typed twice and an SMS verification code. Tapping the code text checks the phone
 * number, locks the text for a 30-second countdown and sends a GET request. Tapping submit checks
 * every field and POSTs the reset. Neither network callback touches views. Each posts a message to
 * mHandler: 1 for success, -1 for a server message carried in obj, and 0 for a network or parse
 * failure. The handler then cancels requests, shows a toast and, on success, finishes the
 * activity.
 */
package com.telvitor.aima.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.aima.R;
import com.telvitor.aima.utils.CheckNumber;
import com.telvitor.aima.utils.CommonConfig;
import com.telvitor.aima.utils.InputMethod;
import com.telvitor.aima.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity {

    private Button mBtnBack;
    private TextView mTextTitle;
    private Button mBtnSubmit;  
    /**
     * These come from the same view ids the registration screen uses. Their trimmed text is read
     * fresh on each tap and never cached.
     */
    private EditText mEditPhone, mEditPassword, mEditAgainPassword, mEditVerification; // 输入框
    private TextView mTextVerificationCode; // 获取验证码按钮

    /**
     * Runs for 30 seconds after a code request while the code text is disabled. stopCountTimer and
     * onDestroy cancel it early.
     */
    private CountDownTimer countDownTimer;
    /**
     * Created in init with only the activity. Each request goes through it, and mHandler cancels
     * it once any result arrives.
     */
    private VolleyUtils volleyUtils;

    /**
     * Click Listener
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Dispatches on the clicked view's id. The back button uses the inherited
            // backOnClickListener, so only submit and the code text arrive here.
            switch (v.getId()) {

                case R.id.btn_register_register: // 提交
                    submit();
                    break;

                case R.id.text_register_get_verification_code:
                    getVerificationCode();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This has to come before setContentView, because Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the registration layout. The rest of init relabels its title and button for a
        // password reset.
        setContentView(R.layout.activity_register);

        init();
    }

    /**
     * 初始化
     */
    private void init() {

        volleyUtils = new VolleyUtils(this);

        /**
         * 头部
         */
        mBtnBack = (Button) findViewById(R.id.btn_head_back);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(backOnClickListener);
        mTextTitle = (TextView) findViewById(R.id.text_head_title);
        mTextTitle.setText(getString(R.string.login_find_password));

        // submit button
        mBtnSubmit = (Button) findViewById(R.id.btn_register_register);
        // The button keeps its registration id, so the btn_register_register case in
        // mClickListener routes its clicks to submit.
        mBtnSubmit.setText(getString(R.string.findpassword_submit));
        mBtnSubmit.setOnClickListener(mClickListener);

        // 输入框
        mEditPhone = (EditText) findViewById(R.id.edit_register_phone);
        mEditPassword = (EditText) findViewById(R.id.edit_register_password);
        mEditAgainPassword = (EditText) findViewById(R.id.edit_register_again_password);
        mEditVerification = (EditText) findViewById(R.id.edit_register_verification_code);

        mTextVerificationCode = (TextView) findViewById(R.id.text_register_get_verification_code); // 验证码
        mTextVerificationCode.setOnClickListener(mClickListener);

        /**
         * 计时器，在获取验证码中使用
         */
        countDownTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mTextVerificationCode.setText((millisUntilFinished / 1000) + getString(R.string.register_reget));
            }

            @Override
            public void onFinish() {
                // Reached only when the full 30 seconds pass without cancel. It re-enables the
                // code text so another code can be requested.
                mTextVerificationCode.setEnabled(true);
                mTextVerificationCode.setText(R.string.register_get_verification_code);
            }
        };
    }

    /**
     * 获取验证码
     */
    protected void getVerificationCode() {
        // trim() makes a whitespace-only entry count as empty, so it gets the phone hint toast.
        String phone = mEditPhone.getText().toString().trim();
        if (phone == null || phone.length() == 0) {
            showToast(R.string.register_phone_hint);
        } else if (!CheckNumber.isMobileNO(phone)) {
            showToast(R.string.register_phone_format_error);
        } else {
            // The text is locked and the timer started before the request is sent, so a disabled
            // text cannot send a second code. Only onFinish or stopCountTimer unlocks it.
            mTextVerificationCode.setEnabled(false);
            countDownTimer.start();

            /**
             * 网络请求
             */
            StringBuilder urlBuilder = new StringBuilder();
            // Parameters are joined straight into the query string. The phone number is appended
            // as trimmed and already checked by CheckNumber.isMobileNO.
            urlBuilder.append("http://api.service.example/index.php?g=Api&m=User&a=Captcha&");
            urlBuilder.append("product_key=").append(CommonConfig.PRODUCT_KEY).append("&");
            urlBuilder.append("mobile=").append(phone).append("&");
            urlBuilder.append("captcha_type=").append("2"); // 重置密码类型

            // A status of 0 needs no action: the countdown keeps running while the user waits for
            // the code.
            volleyUtils.getNoProgress(urlBuilder.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        // A non-zero status with non-empty message text becomes message -1. An
                        // empty message is dropped, and the countdown just runs on.
                        if (status != 0) { // fail
                            String tips = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(tips)) {
                                Message message = mHandler.obtainMessage(-1, tips);
                                message.sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reached when the body is not JSON, or when it lacks status, or lacks
                        // message on a failure status. For example, {"status":1} throws at
                        // getString, and the no-network case runs one second later.
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A transport error is reported at once. Handler case 0 then resets the
                    // countdown, so the code text is usable again.
                    mHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * 提交
     */
    protected void submit() {
        InputMethod.closeInputMethod(this);
        String phone = mEditPhone.getText().toString().trim();
        String password = mEditPassword.getText().toString().trim();
        String againPassword = mEditAgainPassword.getText().toString().trim();
        String verificationCode = mEditVerification.getText().toString().trim();
        // Nothing is sent unless isInput passes. isInput shows its own toast when it fails.
        if (isInput(phone, password, againPassword, verificationCode)) {
            // POST form fields: the new password goes in member_pass and the SMS code in captcha,
            // next to the product key and mobile number.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("product_key", CommonConfig.PRODUCT_KEY);
            map.put("mobile", phone);
            map.put("member_pass", password);
            map.put("captcha", verificationCode);
            volleyUtils.postShowProgress("https://api.service.example/index.php?g=Api&m=User&a=Resetpass&",
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        // Only this branch sends message 1, and case 1 is the only path that
                        // finishes the activity.
                        if (status == 0) { // success
                            mHandler.sendEmptyMessage(1);

                        } else {
                            String tips = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(tips)) {
                                Message message = mHandler.obtainMessage(-1, tips);
                                message.sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply, or a failure status without message, shows the
                        // no-network toast after one second.
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike the code request, a transport error here waits one second before case
                    // 0 resets the countdown and shows the no-network toast.
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }, map);
        }
    }

    /**
     * 判断输入是否正确
     * 
     * @param phone
     *            手机号
     * @param password
     *            密码
     * @param againPassword
     *            确认密码
     * @param verificationCode
     *            验证码
     * @return 是否正确
     */
    private boolean isInput(String phone, String password, String againPassword, String verificationCode) {

        // Checks run in a fixed order and stop at the first failure, so only one toast appears.
        // For example, an empty phone with mismatched passwords shows only the phone hint.
        if (phone == null || phone.length() == 0) {
            showToast(R.string.register_phone_hint);

        } else if (!CheckNumber.isMobileNO(phone)) {
            showToast(R.string.register_phone_format_error);

        } else if (password == null || password.length() == 0) {
            showToast(R.string.login_password_hint);

        } else if (againPassword == null || againPassword.length() == 0) {
            showToast(R.string.register_again_password_hint);

        } else if (!password.equals(againPassword)) {
            showToast(R.string.register_password_different_hint);
            // On a mismatch only the confirmation field is cleared, and the first password stays
            // for the user to retype against.
            mEditAgainPassword.setText("");

        } else if (verificationCode == null || verificationCode.length() == 0) {
            showToast(R.string.register_verification_code_hint);

        } else {
            return true;
        }
        return false;
    }

    /**
     * 停止计时器，重置控件
     */
    private void stopCountTimer() {
        // Restores the label and clickability of the code text, then cancels the timer so onFinish
        // will not fire later.
        mTextVerificationCode.setText(R.string.register_get_verification_code);
        mTextVerificationCode.setEnabled(true);
        countDownTimer.cancel();
    }

    /**
     * Built as a field while the activity is constructed, so it is bound to the looper of that
     * thread. Every case below runs there, not inside the request callbacks.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    // Case 0 also unlocks the code text, so a failed submit resets a running
                    // countdown too.
                    stopCountTimer();
                    volleyUtils.cancel();
                    showToast(R.string.login_no_net);
                    break;

                case 1:
                    volleyUtils.cancel();
                    showToast(R.string.findpassword_success);
                    finish();
                    break;

                // Case -1 shows the server's own text from obj. The countdown is not reset here,
                // so after a refused code request the code text stays locked until the timer ends.
                case -1:

                    String message = (String) msg.obj;
                    showToast(message); // 提示
                    volleyUtils.cancel(); // 取消网络请求

                    break;

                default:
                    break;
            }
        };
    };

    @Override
    protected void onDestroy() {
        InputMethod.closeInputMethod(this);
        // Cancelling the timer stops further onTick or onFinish calls against this activity's
        // views. volleyUtils is closed only if it was created.
        countDownTimer.cancel();
        if (volleyUtils != null) {
            volleyUtils.close();
        }
        super.onDestroy();
    }
}
