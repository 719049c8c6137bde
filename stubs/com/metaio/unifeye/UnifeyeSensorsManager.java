/*
 * Stand-in for the AR renderer's sensors component (part of a device library): it keeps the
 * user's location, first the last fix that the Android LocationManager knows (GPS, then
 * network; 0/0 when there is none or no permission), then whatever setManualLocation gives it.
 */
package com.metaio.unifeye;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.metaio.unifeye.ndk.LLACoordinate;

public class UnifeyeSensorsManager {
	private LLACoordinate location = new LLACoordinate(0, 0, 0, 0);

	public UnifeyeSensorsManager(Context context) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix == null) {
				fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (fix != null) {
				location = new LLACoordinate(fix.getLatitude(), fix.getLongitude(), fix.getAltitude(), fix.getAccuracy());
			}
		} catch (RuntimeException e) {
			// no permission or no such provider: the location stays 0/0
		}
	}

	/**
	 * A copy of the kept location; changing it changes nothing until setManualLocation.
	 */
	public LLACoordinate getLocation() {
		return new LLACoordinate(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());
	}

	public void setManualLocation(LLACoordinate manualLocation) {
		location = new LLACoordinate(manualLocation.getLatitude(), manualLocation.getLongitude(), manualLocation.getAltitude(), manualLocation.getAccuracy());
	}
}
