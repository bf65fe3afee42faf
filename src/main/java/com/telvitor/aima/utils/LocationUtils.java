/*
 * Obtains one location fix and reports a breakdown event with it to the server. A caller builds
 * the object with a cause, a device MAC and an activity, then calls initLocationManagerProxy. The
 * first AMap fix stops further updates and triggers a single upload signed with the stored user's
 * key. When the server answers with status 2, the stored credentials are used to log in again, the
 * refreshed user is saved and the upload is sent once more. Both requests run asynchronously
 * through VolleyUtils, so results arrive in callbacks rather than as return values.
 */
package com.telvitor.aima.utils;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.aima.entity.User;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtils implements AMapLocationListener {
	private Activity activity; 
	private String cause;
	private String mac;
	private LocationManagerProxy mLocationManagerProxy;
/**
 * Set on the first fix so that fixes already queued before updates stop do not send a second
 * report.
 */
private boolean isUpload=false;
	public LocationUtils(String cause, String mac,Activity activity) {
		this.cause = cause;
		this.mac = mac;
		this.activity=activity;
		isUpload=false;
	}

	public void initLocationManagerProxy() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(activity);
		mLocationManagerProxy.requestLocationData(
				"lbs", 5, 15, this);
		// GPS is switched off, so fixes come only from the network-based provider requested above.
		mLocationManagerProxy.setGpsEnable(false);
	}

	public void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			// Updates are removed before the proxy is destroyed; nulling it afterwards makes
			// repeated calls do nothing.
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}

	/**
	 * Required by the implemented interface; only the AMapLocation overload below acts on fixes.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		stopLocation();
         if(!isUpload) {
          isUpload=true;
          uploadData(cause, aMapLocation.getLatitude(), aMapLocation.getLongitude(), aMapLocation.getAddress(), mac);
         }
	}

	private void uploadData(final String cause, final double lat,
			final double lon, final String location, final String mac) {
		final VolleyUtils utils = new VolleyUtils(activity);
		final User user = LoginUtils.getUser(activity);
		// getUser never returns null, so a user_id of 0, meaning nothing is stored, is what stops
		// the upload here.
		if (user == null || user.getUser_id() == 0)
			return;

		HashMap<String, String> map = new HashMap<>();
		map.put("user_id", user.getUser_id() + "");
		map.put("product_key", CommonConfig.PRODUCT_KEY);
		map.put("framenum", CommonConfig.PRODUCT_KEY);
		map.put("cause", cause);
		map.put("mac", mac);
		map.put("lat", lat + "");
		map.put("lon", lon + "");
		map.put("location", location);
		map.put("record_date", DateUtil.getCurrentDate());
		// The signature is the MD5 of the literal prefix plus the user's sign key, then passed
		// through StringUtil.stringChange.
		String signValue = MD5Util.GetMD5Code("smartphone"
				+ user.getSign_key());
		signValue = StringUtil.stringChange(signValue);
		map.put("sign", signValue);

		utils.postNoProgress(CommonConfig.WEB_DEFAULT_BROKEN,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject object = new JSONObject(response);
							int status = object.getInt("status");
							// Status 0 ends the exchange and status 2 starts a login-and-retry
							// round; any other status is ignored.
							if (status == 0) {
								utils.close();
							} else if (status == 2) {
								autoLogin(user, cause, lat, lon, location, mac);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						utils.close();
					}
				}, map);
	}

	private void autoLogin(final User user, final String cause,
			final double lat, final double lon, final String location,
			final String mac) {
		if (user == null || user.getUser_id() <= 0
				|| !Check.checkNetwork(activity))
			return;
		final VolleyUtils utils = new VolleyUtils(activity);
		// Captured here because the user rebuilt from the login reply has no password field, and
		// it must be restored before saving.
		final String password = user.getPassword();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("product_key", CommonConfig.PRODUCT_KEY);
		map.put("mobile", user.getMobile());
		map.put("member_pass", password);

		utils.postNoProgress(CommonConfig.WEB_DEFAULT_LOGIN,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							int status = obj.getInt("status");
							if (status == 0) {
								utils.close();
								obj = obj.getJSONObject("data");
								User user = new User();
								user.setBirthday(obj.getString("birthday"));
								user.setHeight(obj.getInt("height"));
								user.setMember_name(obj.getString("member_name"));
								user.setMobile(obj.getString("mobile"));
								user.setSex(obj.getInt("sex"));
								user.setSign_key(obj.getString("sign_key"));
								user.setUser_id(obj.getInt("user_id"));
								// Only weight is optional, with a default of 0; any other missing
								// field throws JSONException, so nothing is saved and no retry
								// follows.
								user.setWeight((float) obj.optDouble("weight", 0));
								user.setPassword(password);
								LoginUtils.setUser(activity, user);
								uploadData(cause, lat, lon, location, mac);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					// A failed login ends the chain silently, and the breakdown report is not
					// sent.
					@Override
					public void onErrorResponse(VolleyError volleyError) {

					}
				}, map);
	}
}
