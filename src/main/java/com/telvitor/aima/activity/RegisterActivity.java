/*
 * Creates an account from a mobile number, a password typed twice and an SMS verification code.
 * Tapping the code text checks the phone number, locks the text for a 30-second countdown and
 * requests a code by GET. Tapping register checks all fields and POSTs them, sending the phone
 * number as member_name too. Network callbacks post to handler: 1 on success, -1 with the server's
 * message, and 0 on a network or parse failure. On success the new mobile number and user_id are
 * saved through LoginUtils, and RESULT_OK is set before finishing, which LoginActivity reads to
 * prefill its username field.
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
import com.telvitor.aima.entity.User;
import com.telvitor.aima.utils.CheckNumber;
import com.telvitor.aima.utils.CommonConfig;
import com.telvitor.aima.utils.InputMethod;
import com.telvitor.aima.utils.LoginUtils;
import com.telvitor.aima.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private Button mBtnBack;
    private TextView mTextTitle;

    private Button mBtnRegister;
    /**
     * Read and trimmed on each register or code tap. checkInfo clears only the confirmation field.
     */
    private EditText mEditPhone, mEditPassword, mEditAgainPassword, mEditVerification; // 输入框
    private TextView mTextVerificationCode; // 获取验证码按钮

    /**
     * Runs 30000 ms in 1000 ms steps while the code text is disabled. Handler cases 0 and -1
     * cancel it early through stopcountDownTimer.
     */
    private CountDownTimer countDownTimer;
    /**
     * Given the registering string in init. The handler cancels its request whenever a result
     * arrives.
     */
    private VolleyUtils volleyUtils;

    /**
     * Listener
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Back clicks go to the inherited backOnClickListener. Only the register button and
            // the code text are handled here.
            switch (v.getId()) {

                case R.id.btn_register_register: // 注册
                    RegisterActivity.this.register();
                    break;

                case R.id.text_register_get_verification_code: // 获取验证码
                    RegisterActivity.this.getVerificationCode();
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        init();

    }

    /**
     * 初始化
     */
    private void init() {

        volleyUtils = new VolleyUtils(this, getString(R.string.register_registering));

        /**
         * 头部
         */
        mBtnBack = (Button) findViewById(R.id.btn_head_back);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(backOnClickListener);

        mTextTitle = (TextView) findViewById(R.id.text_head_title);
        mTextTitle.setText(R.string.register_register);

        mBtnRegister = (Button) findViewById(R.id.btn_register_register);
        mBtnRegister.setOnClickListener(onClickListener);

        /**
         * 输入框
         */
        mEditPhone = (EditText) findViewById(R.id.edit_register_phone);
        mEditPassword = (EditText) findViewById(R.id.edit_register_password);
        mEditAgainPassword = (EditText) findViewById(R.id.edit_register_again_password);
        mEditVerification = (EditText) findViewById(R.id.edit_register_verification_code);

        mTextVerificationCode = (TextView) findViewById(R.id.text_register_get_verification_code); // 验证码
        mTextVerificationCode.setOnClickListener(onClickListener);

        /**
         * 计时器，发送验证性使用，防止一直发送
         */
        countDownTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mTextVerificationCode.setText((millisUntilFinished / 1000) + getString(R.string.register_reget));
            }

            @Override
            public void onFinish() {
                // Fires only if the timer was never cancelled, and unlocks the code text for
                // another request.
                mTextVerificationCode.setEnabled(true);
                mTextVerificationCode.setText(R.string.register_get_verification_code);
            }
        };
    }

    /**
     * 注册
     */
    private void register() {

        InputMethod.closeInputMethod(this);
        String phone = mEditPhone.getText().toString().trim(); // 手机号
        String password = mEditPassword.getText().toString().trim(); // 密码
        String againPassword = mEditAgainPassword.getText().toString().trim(); // 确认密码
        String verificationCode = mEditVerification.getText().toString().trim(); // 验证码

        // Nothing is sent unless checkInfo passes. It shows its own toast on the first failed
        // check.
        if (checkInfo(phone, password, againPassword, verificationCode)) {

            InputMethod.closeInputMethod(this);

            /**
             * 网络请求
             */
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("product_key", CommonConfig.PRODUCT_KEY); // product_key
            map.put("mobile", phone); // 手机号
            map.put("member_pass", password); // 密码
            map.put("captcha", verificationCode); // 验证码
            // The phone number doubles as the member name, so the form has no separate name field.
            map.put("member_name", phone); // 用户名
            volleyUtils.postShowProgress("https://api.service.example/index.php?g=Api&m=User&a=Register&",
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        if (status == 0) { // success

                            // Only mobile and user_id are read from data. A missing key throws
                            // into the catch and ends in the no-network toast.
                            JSONObject data = jsonObject.getJSONObject("data");
                            User user = new User();
                            user.setMobile(data.getString("mobile"));
                            user.setUser_id(data.getInt("user_id"));
                            // Saved so LoginActivity.onActivityResult can read the mobile number
                            // back before overwriting the record.
                            LoginUtils.setUser(mContext, user);
                            // Set here, before case 1 calls finish, so LoginActivity receives
                            // RESULT_OK for its REGISTER request.
                            setResult(RESULT_OK);
                            handler.sendEmptyMessage(1);

                        } else {
                            String tips = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(tips)) {
                                Message message = handler.obtainMessage(-1, tips);
                                message.sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed body, or a failure status without message, reports case 0
                        // one second later.
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport errors also wait one second before case 0 resets the countdown and
                    // shows the no-network toast.
                    handler.sendEmptyMessageDelayed(0, 1000);
                }

            }, map);
        }
    }

    /**
     * 点击获取验证码
     */
    private void getVerificationCode() {

        String phone = mEditPhone.getText().toString().trim(); // 手机号
        // trim() turns a whitespace-only entry into an empty string, which gets the phone hint.
        if (phone == null || phone.length() == 0) {
            showToast(R.string.register_phone_hint);

        } else if (!CheckNumber.isMobileNO(phone)) {
            showToast(R.string.register_phone_format_error);

        } else { // 网络请求，根据请求结果判断
            mTextVerificationCode.setEnabled(false); // 再此期间不允许点击
            countDownTimer.start(); // 计时

            /**
             * 网络请求
             */
            StringBuilder urlBuilder = new StringBuilder();
            // The query string is built by hand, and the phone number is appended only after
            // CheckNumber.isMobileNO accepts it.
            urlBuilder.append("http://api.service.example/index.php?g=Api&m=User&a=Captcha&");
            urlBuilder.append("product_key=").append(CommonConfig.PRODUCT_KEY).append("&");
            urlBuilder.append("mobile=").append(phone).append("&");
            urlBuilder.append("captcha_type=").append("1"); // 1为注册

            volleyUtils.getNoProgress(urlBuilder.toString(), new Response.Listener<String>() {
                // A status of 0 does nothing, and the countdown keeps the code text locked while
                // the SMS arrives.
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        // A refused code request with message text reaches case -1, which resets
                        // the countdown so the user can ask again at once.
                        if (status != 0) { // fail
                            String tips = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(tips)) {
                                Message message = handler.obtainMessage(-1, tips);
                                message.sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A transport error on the code request is reported with no delay.
                    handler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * 注册前的信息判断
     * 
     * @param phone
     *            手机号
     * @param password
     *            密码
     * @param againPassword
     *            确认密码
     * @param verificationCode
     *            验证码
     * @return 是否输入正确
     */
    private boolean checkInfo(String phone, String password, String againPassword, String verificationCode) {

        // Checks run in order and stop at the first failure. For example, password abc with
        // confirmation abd passes the earlier checks, shows the mismatch toast and clears the
        // confirmation; the code is not checked until that is fixed.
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
            mEditAgainPassword.setText("");

        } else if (verificationCode == null || verificationCode.length() == 0) {
            showToast(R.string.register_verification_code_hint);

        } else {
            return true;
        }
        return false;
    }

    /**
     * Created as a field on the thread that constructs the activity, so every case runs on that
     * thread's looper rather than in the request callbacks.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    // Case 0 resets the countdown even when the failure came from register rather
                    // than from a code request.
                    stopcountDownTimer();
                    volleyUtils.cancel();
                    showToast(R.string.login_no_net);
                    break;

                case 1:
                    volleyUtils.cancel();
                    // RESULT_OK was already set in the response listener, so finishing here hands
                    // it back to the caller.
                    showToast(R.string.register_success);
                    finish();
                    break;

                // Case -1 covers both refused code requests and refused registrations. Both unlock
                // the code text, unlike the same case on the password-reset screen.
                case -1:

                    String message = (String) msg.obj;
                    showToast(message); // 提示
                    volleyUtils.cancel(); // 取消网络请求
                    stopcountDownTimer(); // 重置计时器
                    break;

                default:
                    break;
            }
        };
    };

    /**
     * 停止计时器
     */
    private void stopcountDownTimer() {
        // Resets the label and re-enables the text, then cancels the timer so onFinish will not
        // run afterwards.
        mTextVerificationCode.setText(R.string.register_get_verification_code);
        mTextVerificationCode.setEnabled(true);
        countDownTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        InputMethod.closeInputMethod(this);
        // Cancelling keeps ticks from updating this activity's views after it is destroyed.
        // volleyUtils is closed only if it was created.
        countDownTimer.cancel();
        if (volleyUtils != null) {
            volleyUtils.close();
        }
        super.onDestroy();
    }
}
