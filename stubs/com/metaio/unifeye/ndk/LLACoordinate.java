/*
 * Stand-in for the AR renderer's geographic coordinate (part of a device library): keeps
 * latitude and longitude (degrees), altitude (m) and accuracy (m).
 */
package com.metaio.unifeye.ndk;

public class LLACoordinate {
	private double latitude;
	private double longitude;
	private double altitude;
	private double accuracy;

	public LLACoordinate(double latitude, double longitude, double altitude, double accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public double getAccuracy() {
		return accuracy;
	}
}
