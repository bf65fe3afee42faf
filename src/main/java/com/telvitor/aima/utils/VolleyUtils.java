package com.telvitor.aima.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvitor.aima.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：Volley工具类，应用于网络通信，可设置显示进度条，通信取消
 */
public class VolleyUtils {
	private Activity activity;
	private String message;
	private RequestQueue mQueue;
	private ProgressDialog dialog;

	public VolleyUtils(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
		mQueue = Volley.newRequestQueue(activity);
	}

	public VolleyUtils(Activity activity) {
		this.activity = activity;
		mQueue = Volley.newRequestQueue(activity);
	}

	/**
	 * 进度条
	 */
	private void setProgress() {
		dialog = new ProgressDialog(activity);
		if (message != null && message.length() != 0) {
			dialog.setMessage(message);
		} else {
			dialog.setMessage(activity.getString(R.string.it_is_loading));
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
	}

	/**
	 * Post方法,显示等待动画
	 * @param url 完整url
	 * @param listener 相应监听
	 * @param errorListener 错误监听
	 * @param hashMap 请求参数
	 * 
	 */
	public void postShowProgress(String url, Listener<String> listener,
			ErrorListener errorListener, final HashMap<String, String> hashMap) {
		// The dialog is created before queueing; only cancel, close or dismissDialog hide it, so
		// listeners must call one of them.
		setProgress();
		postNoProgress(url, listener, errorListener, hashMap);
	}

	/**
	 * Post方法,不显示等待动画
	 * @param url 完整url
	 * @param listener 相应监听
	 * @param errorListener 错误监听
	 * @param hashMap 请求参数
	 * 
	 */
	public void postNoProgress(String url, Listener<String> listener,
			ErrorListener errorListener, final HashMap<String, String> hashMap) {
		// getParams hands back the caller's map, so later edits to it before sending change the
		// body.
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return hashMap;
			}
		};
		mQueue.add(stringRequest);
	}
	
	/**
	 * 显示等待动画，请求以Post方式发送
	 * @param url 完整url
	 * @param listener 相应监听
	 * @param errorListener 错误监听
	 * @param hashMap 请求参数
	 * 
	 */
	public void getShowProgress(String url, Listener<String> listener,
			ErrorListener errorListener, HashMap<String, String> hashMap) {
		// Despite the name this sends a POST, identical to postShowProgress.
		setProgress();
		postNoProgress(url, listener, errorListener, hashMap);
	}
	
	/**
	 * Get方法,不显示等待动画
	 * @param url 完整url
	 * @param listener 相应监听
	 * @param errorListener 错误监听
	 * 
	 */
	public void getNoProgress(String url, Listener<String> listener,
			ErrorListener errorListener) {
		StringRequest stringRequest = new StringRequest(Method.GET, url,
				listener, errorListener);
		mQueue.add(stringRequest);
	}

	/**
	 * 取消通信，取消的是所有请求通信，不只是指得是当前的通信，请注意
	 */
	public void cancel() {
		if (mQueue != null) {
			// Filter accepts every request, so all pending requests on this queue are cancelled.
			mQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
		dismissDialog();
	}

	public void close() {
		dismissDialog();
		if (mQueue != null) {
			mQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			// Stops the queue's dispatcher threads. After close, cancel skips the queue but any post
			// or get call will fail on the null queue.
			mQueue.stop();
			mQueue = null;
		}
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			// Dismissing for a finishing activity is skipped, and dialog stays set in that case.
			if (activity != null && !activity.isFinishing()) {
				dialog.dismiss();
				dialog.cancel();
				dialog = null;
			}
		}
	}
}
