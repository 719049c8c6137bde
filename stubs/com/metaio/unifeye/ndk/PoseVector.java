/*
 * Stand-in for the AR renderer's list of tracking results (part of a device library): keeps the
 * TrackingValues it is given, in order.
 */
package com.metaio.unifeye.ndk;

import java.util.ArrayList;
import java.util.List;

public class PoseVector {
	private final List<TrackingValues> values = new ArrayList<TrackingValues>();

	public void add(TrackingValues value) {
		values.add(value);
	}

	public int size() {
		return values.size();
	}

	public TrackingValues get(int index) {
		return values.get(index);
	}
}
