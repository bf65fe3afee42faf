/*
 * Lets a logged-in user change their password. The submit button reads three fields, validates
 * them in checkInfo, and posts them with a signature through VolleyUtils. The response and error
 * callbacks only post messages to handler, which cancels the request, shows a toast and, on
 * success, returns RESULT_OK and finishes. A successful change also stores an empty User, so the
 * saved login is replaced.
 */
package com.telvitor.aima.activity;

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
import com.telvitor.aima.utils.CommonConfig;
import com.telvitor.aima.utils.InputMethod;
import com.telvitor.aima.utils.LoginUtils;
import com.telvitor.aima.utils.MD5Util;
import com.telvitor.aima.utils.StringUtil;
import com.telvitor.aima.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {

	private EditText mEditOldPassword;
	private EditText mEditNewPassword;
	private EditText mEditAgainPassword;

	private VolleyUtils volleyUtils;
	private Button mBtnBack;
	private TextView mTextTitle;

	private Button mBtnSubmit;

	private User user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_password);
		init();
	}

	private void init() {
		volleyUtils = new VolleyUtils(this, getString(R.string.login_logining));
		// The user is read once here; updatePassword refuses to send if it is null or its user id
		// is 0.
		user = LoginUtils.getUser(mContext);
		mBtnBack = (Button) findViewById(R.id.btn_head_back);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(backOnClickListener);
		mTextTitle = (TextView) findViewById(R.id.text_head_title);
		mTextTitle.setText(R.string.updatepassword_password);
		mEditOldPassword = (EditText) findViewById(R.id.edit_update_password_old);
		mEditNewPassword = (EditText) findViewById(R.id.edit_update_password_new);
		mEditAgainPassword = (EditText) findViewById(R.id.edit_update_password_again_password);
		
		mBtnSubmit=(Button) findViewById(R.id.btn_update_password_submit);

		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updatePassword();
			}
		});
	}

	private void updatePassword() {
		if (user == null || user.getUser_id() == 0) {
			showToast(R.string.updatepassword_no_login);
			return;
		}
		
		// Fields are trimmed, so leading and trailing spaces are neither validated nor sent.
		String oldPassword = mEditOldPassword.getText().toString().trim();
		String newPassword = mEditNewPassword.getText().toString().trim();
		String againPassword = mEditAgainPassword.getText().toString().trim();
		if (checkInfo(oldPassword, newPassword, againPassword)) {
			InputMethod.closeInputMethod(this);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_id", user.getUser_id() + "");
			params.put("old_pass", oldPassword);
			params.put("member_pass", newPassword);
			// The signature is the MD5 of a fixed prefix joined with the user's sign key, then
			// passed through StringUtil.stringChange.
			String sign = MD5Util.GetMD5Code("smartphone"+user.getSign_key());
			sign = StringUtil.stringChange(sign);
			params.put("sign", sign);
			volleyUtils.postShowProgress(CommonConfig.WEB_DEFAULT_UPDATE_PASSWORD,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								int status = jsonObject.getInt("status");
								// Status 0 means success. Any other status shows the server's
								// message, and nothing is shown if that message is empty.
								if (status == 0) {
									// 修改成功
									handler.sendEmptyMessage(1);
									LoginUtils.setUser(mContext, new User());
								} else {
									String tips = jsonObject
											.getString("message");
									if(!TextUtils.isEmpty(tips)){
										Message msg=handler.obtainMessage(-1, tips);
										msg.sendToTarget();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// An unparsable response is reported like a network failure, after
								// a one-second delay.
								handler.sendEmptyMessageDelayed(
										0, 1000);
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							handler.sendEmptyMessageDelayed(
									0, 1000);
						}

					}, params);
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// What values: 0 is failure, 1 is success and -1 carries the server message text in
			// msg.obj; each first cancels the pending request.
			switch (msg.what) {
			case 0:
				// 请求失败时给出提示
				volleyUtils.cancel();
				showToast(R.string.login_no_net);
				break;
			case 1:
				volleyUtils.cancel();
				showToast(R.string.updatepassword_success);
				setResult(RESULT_OK);
				finish();
				break;
			case -1:
				volleyUtils.cancel();
				String error=(String) msg.obj;
				showToast(error);
				break;
			}
		};
	};

	/**
	 * 检查密码
	 */
	private boolean checkInfo(String oldPassword, String newPassword,
			String againPassword) {
		// Checks stop at the first failure with its own toast: empty old, empty new, new equal to
		// old, confirmation mismatch. An empty confirmation fails the last check because the new
		// password is already non-empty.
		boolean isFlag = false;
		if (TextUtils.isEmpty(oldPassword)) {
			// 密码为空
			showToast(R.string.updatepassword_oldpassword_hint);
		} else if (TextUtils.isEmpty(newPassword)) {
			showToast(R.string.updatepassword_newpassword_hint);
		} else if (oldPassword.equals(newPassword)) {
			showToast(R.string.updatepassword_password_same_hint);
		} else if (!newPassword.equals(againPassword)) {
			showToast(R.string.updatepassword_newpassword_same_hint);
		} else {
			isFlag = true;
		}
		return isFlag;
	}

	@Override
	protected void onDestroy() {
		// The keyboard and the request helper are closed before the base class tears down.
		InputMethod.closeInputMethod(this);
		if (volleyUtils != null) {
			volleyUtils.close();
		}
		super.onDestroy();
	}

}
