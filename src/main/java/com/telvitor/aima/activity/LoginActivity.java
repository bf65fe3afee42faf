/*
 * Signs a user in with a mobile number and password, and opens the registration and password-reset
 * screens. Login checks both fields and POSTs them. On status 0 it copies the returned data object
 * into a User saved through LoginUtils, and handler case 1 then sets RESULT_OK and finishes.
 * Callbacks report through handler with codes 1 for success, -1 for a server message in obj and 0
 * for a failure. Registration is started for a result under REGISTER, so onActivityResult can put
 * the new mobile number into the username field.
 */
package com.telvitor.aima.activity;

import android.content.Intent;
import android.os.Bundle;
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

public class LoginActivity extends BaseActivity {

    /**
     * Request code for RegisterActivity. onActivityResult acts only when this code comes back with
     * RESULT_OK.
     */
    private static final int REGISTER = 1;

    private Button mBtnLogin;
    private Button mBtnBack;
    private TextView mTextTitle;

    private EditText mEditUserName, mEditPassword;
    private TextView mTextRegister, mTextFindPassword;

    /**
     * Given the logging-in string in init. The handler cancels its request once any result
     * arrives.
     */
    private VolleyUtils volleyUtils;

    /**
     * Click Listener
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent;

            // Back is handled by the inherited backOnClickListener. Only login, register and
            // find-password clicks are routed here.
            switch (v.getId()) {

                case R.id.btn_login_login:
                    Login();
                    break;

                case R.id.text_login_register:
                    intent = new Intent(mContext, RegisterActivity.class);
                    // Started for a result, so a finished registration comes back to
                    // onActivityResult with this request code.
                    startActivityForResult(intent, REGISTER);
                    break;

                case R.id.text_login_findpassword:
                    intent = new Intent(mContext, FindPasswordActivity.class);
                    // Password reset sends no result back, so it is started without a request
                    // code.
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Has to run before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        init();
    }

    /**
     * 初始化
     */
    private void init() {

        volleyUtils = new VolleyUtils(this, getString(R.string.login_logining));

        /**
         * 头部
         */
        mBtnLogin = (Button) findViewById(R.id.btn_login_login);
        mBtnLogin.setOnClickListener(onClickListener);

        mBtnBack = (Button) findViewById(R.id.btn_head_back); // 返回键
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(backOnClickListener);

        mTextTitle = (TextView) findViewById(R.id.text_head_title); // 标题
        mTextTitle.setText(R.string.login_login);
        
        /**
         *  内容
         */
        mEditUserName = (EditText) findViewById(R.id.edit_login_username);
        mEditPassword = (EditText) findViewById(R.id.edit_login_password);

        mTextFindPassword = (TextView) findViewById(R.id.text_login_findpassword);
        mTextFindPassword.setOnClickListener(onClickListener);

        mTextRegister = (TextView) findViewById(R.id.text_login_register);
        mTextRegister.setOnClickListener(onClickListener);
    }

    /**
     * 登录
     */
    private void Login() {

        String userName = mEditUserName.getText().toString().trim();
        // Declared final so the response listener can store the typed password in the User.
        final String password = mEditPassword.getText().toString().trim();

        // The keyboard is closed only after the checks pass, so on bad input it stays open for
        // correction.
        if (checkInfo(userName, password)) {
            InputMethod.closeInputMethod(this);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("product_key", CommonConfig.PRODUCT_KEY);
            map.put("mobile", userName);
            map.put("member_pass", password);
            volleyUtils.postShowProgress("https://api.service.example/index.php?g=Api&m=User&a=Login&",
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        if (status == 0) { // success

                            // Every field except weight is read with a throwing getter. A missing
                            // key such as height jumps to the catch and the no-network toast,
                            // while a missing weight becomes 0.
                            JSONObject data = jsonObject.getJSONObject("data");
                            User user = new User();
                            user.setBirthday(data.getString("birthday"));
                            user.setHeight(data.getInt("height"));
                            user.setMember_name(data.getString("member_name"));
                            user.setMobile(data.getString("mobile"));
                            user.setSex(data.getInt("sex"));
                            user.setSign_key(data.getString("sign_key"));
                            user.setUser_id(data.getInt("user_id"));
                            user.setWeight((float) data.optDouble("weight", 0));
                            // The password saved is the trimmed text from the field, not a value
                            // from the response.
                            user.setPassword(password);
                            // The user is saved before message 1 is sent, so it is stored by the
                            // time case 1 finishes the activity.
                            LoginUtils.setUser(mContext, user);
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
                        // A malformed body, or a failure without message, shows the no-network
                        // toast after a one-second delay.
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors also wait one second before case 0 cancels the request and
                    // shows the no-network toast.
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }, map);
        }
    }

    /**
     * 登录前信息判断
     * 
     * @param userName
     *            用户名
     * @param password
     *            密码
     * @return 是否填写正确
     */
    private boolean checkInfo(String userName, String password) {

        // The username must pass CheckNumber.isMobileNO as a phone number. Checks stop at the
        // first failure, so only one toast is shown.
        if (userName == null || userName.length() == 0) {
            showToast(R.string.login_user_name_hint);

        } else if (!CheckNumber.isMobileNO(userName)) {
            showToast(R.string.register_phone_format_error);

        } else if (password == null || password.length() == 0) {
            showToast(R.string.login_password_hint);

        } else {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 注册后填入手机号
        if (resultCode == RESULT_OK && requestCode == REGISTER) {

            // Before returning RESULT_OK, RegisterActivity saved a User holding only mobile and
            // user_id. Its number prefills the username here.
            User user = LoginUtils.getUser(mContext);
            mEditUserName.setText(user.getMobile());
            // The password field is cleared, so the new user types the password to log in.
            mEditPassword.setText("");
            // After its number has been read, the registration User is overwritten with a new
            // empty User.
            LoginUtils.setUser(mContext, new User());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1: // 登录成功
                    volleyUtils.cancel();
                    showToast(R.string.login_success);
                    // The result is set before finish, so the activity that started login receives
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                    break;

                case 0:
                    volleyUtils.cancel();
                    showToast(R.string.login_no_net);
                    break;

                // Case -1 carries the server's message in obj. It is only sent when that text is
                // non-empty, so the cast yields a real string.
                case -1:

                    volleyUtils.cancel();
                    String message = (String) msg.obj;
                    showToast(message); // 提示
                    break;

                default:
                    break;
            }
        };
    };
    
    @Override
    protected void onDestroy() {
        InputMethod.closeInputMethod(this);
        // volleyUtils is closed only if init created it. No timer exists on this screen to cancel.
        if (volleyUtils != null) {
            volleyUtils.close();
        }
        super.onDestroy();
    }
}
