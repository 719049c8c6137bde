/*
 * Stand-in for the crash report service: checks and sends nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
	/**
	 * Unlike HockeyApp's, installs no uncaught-exception handler to save crash traces for a later
	 * send.
	 */
	public static void register(Context context, String appIdentifier) {
	}
}
