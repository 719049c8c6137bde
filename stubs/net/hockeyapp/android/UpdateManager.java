/*
 * Stand-in for the update service: checks nothing.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {
	public static void register(Activity activity, String appIdentifier) {
	}
}
