/*
 * Stand-in for the AR renderer's tracking result (part of a device library): keeps the id of
 * the tracked coordinate system.
 */
package com.metaio.unifeye.ndk;

public class TrackingValues {
	private final int cosID;

	public TrackingValues(int cosID) {
		this.cosID = cosID;
	}

	public int getCosID() {
		return cosID;
	}
}
