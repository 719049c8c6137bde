/*
 * Stand-in for the analytics service's tracker: records nothing and sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	public void trackView(String screen) {
	}

	public void setAppScreen(String screen) {
	}

	public void trackEvent(String category, String action, String label, Long value) {
	}
}
