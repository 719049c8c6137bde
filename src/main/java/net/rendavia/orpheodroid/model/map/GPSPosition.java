/*
 * Latitude and longitude set only at construction; SiteMaps reads map corners and SiteWaypoints
 * reads POI places into it.
 */
package net.rendavia.orpheodroid.model.map;

public class GPSPosition {
	private double mLatitude;
	private double mLongitude;

	public GPSPosition(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
	public double getLatitude() {
		return mLatitude;
	}
	public double getLongitude() {
		return mLongitude;
	}
}
