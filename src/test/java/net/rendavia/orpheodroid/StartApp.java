/*
 * A test used as a command: it starts the sample-site server, drives the app to its language
 * dialog through StartTest.languageDialog, and prints the dialog's title and each language item to
 * standard output instead of asserting anything.
 */
package net.rendavia.orpheodroid;

import android.app.AlertDialog;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): serves the sample site, launches the manifest's launcher
 * activity and prints the screen that it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		SiteServer.start();
		AlertDialog dialog = StartTest.languageDialog();
		System.out.println("Screen: " + StartTest.title(dialog));
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			System.out.println("  - " + items.getItem(i));
		}
	}
}
