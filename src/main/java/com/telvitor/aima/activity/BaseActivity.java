/*
 * Base activity that listens for broadcasts from onCreate until onDestroy and provides a reused
 * Toast. One receiver routes Bluetooth adapter state changes, service state broadcasts and service
 * data broadcasts to the overridable hooks bluetoothState, receStateData and receSrcData. The
 * other receiver watches connectivity. When Wi-Fi or mobile data is connected, it reads fault
 * records saved offline through BrokenHistoryUploadDao and posts each one to the server. A record
 * is deleted when the server answers status 0. Status 2 triggers a login with the stored user's
 * mobile and password, saves the returned user, and then retries the upload.
 */
package com.telvitor.aima.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.aima.app.MyApp;
import com.telvitor.aima.db.dao.BrokenHistoryUploadDao;
import com.telvitor.aima.entity.BrokenHistoryUpload;
import com.telvitor.aima.entity.User;
import com.telvitor.aima.interfaces.OnServiceListen;
import com.telvitor.aima.utils.Check;
import com.telvitor.aima.utils.CommonConfig;
import com.telvitor.aima.utils.LoginUtils;
import com.telvitor.aima.utils.MD5Util;
import com.telvitor.aima.utils.Parameter;
import com.telvitor.aima.utils.StringUtil;
import com.telvitor.aima.utils.VolleyUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements OnServiceListen {

    /**
     * A single Toast is created in onCreate and reused, so a new message replaces the current text
     * instead of queuing another toast.
     */
    protected Toast mToast;
    protected Context mContext;

    protected ServiceDataBroadCastReceiver mServiceDataBroadCastReceiver;//监听蓝牙服务发送的广播
    protected NetworkStateBroadcastReceiver mNetworkStateBroadcastReceiver;

    /**
     * Subclasses can set this on a back button; it only finishes the current activity.
     */
    protected View.OnClickListener backOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {//返回按钮的是销毁本activity
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册接收蓝牙数据的广播
        mServiceDataBroadCastReceiver = new ServiceDataBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Parameter.BROADCAST_DATA);
        filter.addAction(Parameter.BROADCAST_STATE);
        // This registration pairs with the unregisterReceiver calls in onDestroy. A subclass must
        // call super.onCreate or none of the hooks below will ever be called.
        registerReceiver(mServiceDataBroadCastReceiver, filter);

        mNetworkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateBroadcastReceiver, networkFilter);

        Log.e("aaaaa","注册广播了");
        //显示toast用
        mContext = this;
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
    }

    /**
     * Does nothing until onCreate has created mToast.
     */
    public void showToast(String msg) {
        if (mToast != null) {
            mToast.setText(msg);
            mToast.show();
        }
    }

    /**
     * The int overload takes a string resource id, not a number to display.
     */
    public void showToast(int msg) {
        if (mToast != null) {
            mToast.setText(msg);
            mToast.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mServiceDataBroadCastReceiver);
        unregisterReceiver(mNetworkStateBroadcastReceiver);
    }

    /**
     * Empty hook for subclasses. It receives the adapter's current state read from MyApp, not the
     * state extra carried by the broadcast.
     */
    public void bluetoothState(int state) {

    }

    /**
     * Empty default for OnServiceListen; subclasses override it to get the raw bytes from the data
     * broadcast.
     */
    @Override
    public void receSrcData(byte[] data) {

    }

    /**
     * Empty default for OnServiceListen; subclasses override it to get the state value from the
     * state broadcast.
     */
    @Override
    public void receStateData(int state) {

    }

    class ServiceDataBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = MyApp.getBluetoothAdapter().getState();
                    bluetoothState(state);
                    break;
                case Parameter.BROADCAST_STATE:
                    // If the broadcast has no "state" extra, 0 is passed on.
                    int nowState = intent.getIntExtra("state", 0);
                    receStateData(nowState);
                    break;
                case Parameter.BROADCAST_DATA:
                    // The array is passed on as received; it is null when the intent has no "data"
                    // extra.
                    byte[] data = intent.getByteArrayExtra("data");
                    receSrcData(data);
                    break;
            }
        }
    }

    private class NetworkStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // 获取手机的连接服务管理器，这里是连接管理器类
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // 设备可能不支持某种网络类型，此时返回 null
                    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
                    NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
                    // Example traces: Wi-Fi DISCONNECTED with mobile CONNECTED takes the first
                    // branch and uploads. Wi-Fi CONNECTED takes the last branch, whatever mobile
                    // is. Both present and neither CONNECTED matches the middle branch and does
                    // nothing. If Wi-Fi info is null while mobile is CONNECTED, no branch matches,
                    // so nothing is uploaded.
                    if (wifi != null && mobile != null && NetworkInfo.State.CONNECTED != wifi && NetworkInfo.State.CONNECTED == mobile) {
                        queryData();
                    } else if (wifi != null && mobile != null && NetworkInfo.State.CONNECTED != wifi && NetworkInfo.State.CONNECTED != mobile) {
                        // 网络已断开，不处理
                    } else if (wifi != null && NetworkInfo.State.CONNECTED == wifi) {
                        queryData();
                    }
                    break;

            }
        }
    }

    /**
     * 查询数据库中离线保存的故障数据，逐条上传给服务器，上传成功后删除数据库中的数据
     */
    private void queryData() {
        // One DAO is shared by every upload in this sweep so that each response callback can
        // delete its own record.
        BrokenHistoryUploadDao brokenHistoryUploadDao = new BrokenHistoryUploadDao(mContext);
        List<BrokenHistoryUpload> brokenHistoryUploads = brokenHistoryUploadDao.queryAllData();
        // An empty table sends nothing. Each upload is asynchronous, so the loop starts every
        // request without waiting for earlier responses.
        for (BrokenHistoryUpload brokenHistoryUpload : brokenHistoryUploads) {
            uploadData(brokenHistoryUpload.getCause(),brokenHistoryUpload.getAddress(),brokenHistoryUpload.getDate(),brokenHistoryUploadDao);
        }
    }

    /**
     * 上传故障数据
     */
    private void uploadData(final String cause, final String mac, final String date, final  BrokenHistoryUploadDao brokenHistoryUploadDao) {
        final VolleyUtils volleyUtils = new VolleyUtils(BaseActivity.this);
        final User user = LoginUtils.getUser(BaseActivity.this);
        // With no stored user, or a user_id of 0, no request is sent and the record stays stored
        // for a later connectivity change.
        if (null != user && 0 != user.getUser_id()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", user.getUser_id() + "");
            params.put("product_key", CommonConfig.PRODUCT_KEY);
            params.put("framenum", CommonConfig.PRODUCT_KEY);
            params.put("cause", cause);
            params.put("mac", mac);
            params.put("lat", "0.0");
            params.put("lon", "0.0");
            params.put("location", "");
            params.put("record_date", date);
            // The signature depends only on the stored sign_key: the MD5 of "smartphone" followed
            // by sign_key, then passed through StringUtil.stringChange.
            String codeSign = "smartphone" + user.getSign_key();
            String sign = MD5Util.GetMD5Code(codeSign);
            sign = StringUtil.stringChange(sign);
            params.put("sign", sign);
            // Both the success listener and the error listener close this VolleyUtils instance
            // once the request finishes.
            volleyUtils.postNoProgress(CommonConfig.WEB_DEFAULT_BROKEN, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            // Deletion is keyed by the record's date string, not by a row
                            // identity.
                            brokenHistoryUploadDao.deleteData(date);
                        } else if (status == 2) {
                            // Status 2 starts a login and then another upload. Any other non-zero
                            // status leaves the record stored.
                            autoLogin(user,cause,mac,date,brokenHistoryUploadDao);
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or has no status, leaves the record
                        // stored; the helper is still closed below.
                        e.printStackTrace();
                    }
                    volleyUtils.close();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyUtils.close();
                }
            }, params);
        }
    }

    /**
     * 自动重新登录一次，登录成功后重新上传数据
     */
    private void autoLogin(final User user, final String cause, final String mac, final String date, final  BrokenHistoryUploadDao brokenHistoryUploadDao) {
        // Stricter than uploadData: the user_id must be positive, and Check.checkNetwork must
        // report a network, before a login request is sent.
        if (null != user && 0 < user.getUser_id() && Check.checkNetwork(BaseActivity.this)) {
            final VolleyUtils volleyUtils = new VolleyUtils(BaseActivity.this);
            // The password is kept so it can be copied into the rebuilt User, which is built from
            // the response data plus this stored value.
            final String password = user.getPassword();
            HashMap<String, String> map_login = new HashMap<>();
            map_login.put("product_key", CommonConfig.PRODUCT_KEY);
            map_login.put("mobile", user.getMobile());
            map_login.put("member_pass", password);
            volleyUtils.postNoProgress(CommonConfig.WEB_DEFAULT_LOGIN, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {//自动登录成功,重新上传数据
                            JSONObject data = jsonObject.getJSONObject("data");
                            // This local User hides the method's user parameter. Every field
                            // except weight is required, so a missing key throws JSONException and
                            // skips both the save and the retry; a missing weight becomes 0.
                            User user = new User();
                            user.setBirthday(data.getString("birthday"));
                            user.setHeight(data.getInt("height"));
                            user.setMember_name(data.getString("member_name"));
                            user.setMobile(data.getString("mobile"));
                            user.setSex(data.getInt("sex"));
                            user.setSign_key(data.getString("sign_key"));
                            user.setUser_id(data.getInt("user_id"));
                            user.setWeight((float) data.optDouble("weight", 0));
                            user.setPassword(password);
                            // The user is saved before retrying because uploadData reads it back
                            // through LoginUtils.getUser, which gives the retry the new sign_key.
                            LoginUtils.setUser(mContext, user);
                            // If the retry gets status 2 again, another login-then-upload round
                            // follows.
                            uploadData(cause,mac,date,brokenHistoryUploadDao);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    volleyUtils.close();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }, map_login);

        }
    }
}
