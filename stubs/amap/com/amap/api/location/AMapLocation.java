// A stand-in for the AMap location SDK's AMapLocation, used because the real SDK is not
// available here. A copy of an Android Location plus the address Geocoder gave for it.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String address;

	public AMapLocation(Location location, String address) {
		super(location);
		this.address = address == null ? "" : address;
	}

	/** The street address of this fix, "" when none is known. */
	public String getAddress() {
		return address;
	}
}
