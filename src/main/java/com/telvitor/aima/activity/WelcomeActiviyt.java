/*
 * Shows the welcome screen, then moves to MainActivity once a background auto-login has finished
 * or been skipped. onCreate runs init, which loads the saved user, creates the request helper and
 * stamps the entry time, and then runs autoLogin. autoLogin posts code 1 or -1 to the handler,
 * either from the Volley callbacks or after a fixed delay. The handler waits until at least 2000
 * ms have passed since entry, cancels pending requests, starts MainActivity and finishes. onStop
 * drops queued codes and in-flight requests, so leaving early stops the delayed switch.
 */
package com.telvitor.aima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Window;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.aima.R;
import com.telvitor.aima.entity.User;
import com.telvitor.aima.utils.Check;
import com.telvitor.aima.utils.CommonConfig;
import com.telvitor.aima.utils.LoginUtils;
import com.telvitor.aima.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActiviyt extends Activity {
	/**
	 * Set in init; the handler measures its 2000 ms minimum display time from here.
	 */
	private long enterTime;

	/**
	 * Saved user from LoginUtils; autoLogin needs a user_id above 0, and its password is copied
	 * into the refreshed user.
	 */
	private User user;

	private VolleyUtils volleyUtils = null;

	/**
	 * Code 1 follows a saved successful login; -1 covers server refusal, bad JSON, request error,
	 * no network or no saved user. Both codes end by opening MainActivity.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				long nowTime = System.currentTimeMillis();
				// Example: a message handled 1200 ms after entry sleeps the remaining 800 ms; one
				// arriving after 2000 ms does not sleep.
				if (nowTime - enterTime < 2000){
					SystemClock.sleep(2000 - (nowTime - enterTime));
				}
				if (user != null && user.getUser_id() > 0 ){
					volleyUtils.cancel();
					Intent intent = new Intent(WelcomeActiviyt.this,MainActivity.class);
					startActivity(intent);
					WelcomeActiviyt.this.finish();
				} else {
					volleyUtils.cancel();
					Intent intent = new Intent(WelcomeActiviyt.this,MainActivity.class);
					startActivity(intent);
					WelcomeActiviyt.this.finish();
				}
				break;
			case 1:
				long nowTime1 = System.currentTimeMillis();
				if (nowTime1 - enterTime < 2000){
					SystemClock.sleep(2000 - (nowTime1 - enterTime));
				}
				volleyUtils.cancel();
				Intent intent = new Intent(WelcomeActiviyt.this,MainActivity.class);
				startActivity(intent);
				WelcomeActiviyt.this.finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		// init must come first, because autoLogin reads user and volleyUtils.
		init();
		autoLogin();
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		volleyUtils = new VolleyUtils(this);
		user = LoginUtils.getUser(this);
		enterTime = System.currentTimeMillis();
	}

	private void autoLogin() {
		if (user != null && user.getUser_id() > 0 ) {
			if (Check.checkNetwork(this)) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("product_key", CommonConfig.PRODUCT_KEY);
				map.put("mobile", user.getMobile());
				map.put("member_pass", user.getPassword());
				volleyUtils.postNoProgress(CommonConfig.WEB_DEFAULT_LOGIN, new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									JSONObject jsonObject = new JSONObject(response);
									// Only status 0 counts as success; any other value takes the
									// message branch.
									int messageState = jsonObject.getInt("status");
									if (messageState == 0) {
										// Navigation is queued once the user is parsed and saved;
										// if parsing throws, -1 is posted after 1000 ms instead.
										JSONObject data = jsonObject.getJSONObject("data");
										User userMe = new User();
										userMe.setBirthday(data
												.getString("birthday"));
										userMe.setHeight(data
												.getInt("height"));
										userMe.setMember_name(data.getString("member_name"));
										userMe.setMobile(data.getString("mobile"));
										userMe.setSex(data.getInt("sex"));
										userMe.setSign_key(data.getString("sign_key"));
										userMe.setUser_id(data.getInt("user_id"));
										// Weight uses optDouble with a default of 0, so a missing
										// weight does not throw; the other getters throw
										// JSONException, which the catch below turns into code -1.
										userMe.setWeight((float) data.optDouble("weight", 0));
										// The response has no password, so the stored one is kept
										// for later auto-logins.
										userMe.setPassword(user.getPassword());
										LoginUtils.setUser(WelcomeActiviyt.this, userMe);
										handler.sendEmptyMessage(1);
									} else {
										String tips = jsonObject.getString("message");
										// An empty failure message still moves on to the main screen.
										if (!TextUtils.isEmpty(tips)){
											Message message = handler.obtainMessage(-1, tips);
											message.sendToTarget();
										} else {
											handler.sendEmptyMessage(-1);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessageDelayed(-1, 1000);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								handler.sendEmptyMessageDelayed(-1, 1000);
							}
						}, map);
			} else {
				// With no network, no request is sent and code -1 arrives after 2000 ms.
				handler.sendEmptyMessageDelayed(-1, 2000);
			}
		} else {
			handler.sendEmptyMessageDelayed(-1, 2000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (volleyUtils != null) {
			volleyUtils.cancel();
		}
		handler.removeMessages(-1);
		handler.removeMessages(1);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (volleyUtils != null ) {
			volleyUtils.close();
		}
		super.onDestroy();
	}
}
