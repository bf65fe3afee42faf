// A stand-in for the AMap location SDK's LocationManagerProxy, used because the real SDK is
// not available here. It hands on to Android's LocationManager: network fixes (plus GPS when
// enabled) on the main looper, each passed on as an AMapLocation with a Geocoder address.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {
	private static final String TAG = "LocationManagerProxy";

	private final Context context;
	private final LocationManager manager;
	private final Map<AMapLocationListener, Relay> relays = new LinkedHashMap<>();
	private boolean gpsEnabled; // GPS only after setGpsEnable(true)

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** provider "lbs" means network location; any other name is an Android provider name. */
	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		removeUpdates(listener);
		String p = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		Relay relay = new Relay(listener, p, minTime, minDistance);
		relays.put(listener, relay);
		register(relay);
	}

	/** Also take GPS fixes (or stop taking them) for every current request. */
	public void setGpsEnable(boolean enable) {
		gpsEnabled = enable;
		for (Relay r : relays.values()) {
			unregister(r);
			register(r);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Relay r = relays.remove(listener);
		if (r != null) unregister(r);
	}

	public void destory() {
		for (Relay r : new ArrayList<>(relays.values())) unregister(r);
		relays.clear();
	}

	private void register(Relay r) {
		if (manager == null) return;
		request(r.provider, r);
		if (gpsEnabled && !LocationManager.GPS_PROVIDER.equals(r.provider)) request(LocationManager.GPS_PROVIDER, r);
	}

	private void request(String provider, Relay r) {
		try {
			manager.requestLocationUpdates(provider, r.minTime, r.minDistance, r, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "no updates from " + provider + ": " + e);
		}
	}

	private void unregister(Relay r) {
		if (manager != null) manager.removeUpdates(r);
	}

	private String addressOf(Location l) {
		try {
			List<Address> found = new Geocoder(context, Locale.getDefault())
					.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
			if (found == null || found.isEmpty()) return "";
			Address a = found.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
				String line = a.getAddressLine(i);
				if (line == null) continue;
				if (sb.length() > 0) sb.append(' ');
				sb.append(line);
			}
			return sb.toString();
		} catch (IOException | IllegalArgumentException e) {
			return "";
		}
	}

	/** The Android listener registered for one AMap listener. */
	private class Relay implements LocationListener {
		final AMapLocationListener target;
		final String provider;
		final long minTime;
		final float minDistance;

		Relay(AMapLocationListener target, String provider, long minTime, float minDistance) {
			this.target = target;
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
		}

		@Override
		public void onLocationChanged(Location location) {
			target.onLocationChanged(new AMapLocation(location, addressOf(location)));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			target.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			target.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			target.onProviderDisabled(provider);
		}
	}
}
