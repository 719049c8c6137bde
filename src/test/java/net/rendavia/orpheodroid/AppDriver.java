/*
 * Test helpers that run under Robolectric and move the app forward the way a user would. launch
 * starts the launcher activity declared in the manifest. follow and followController take the next
 * activity the app asked to start and build it through its lifecycle. waitUntil pumps the main
 * looper between those steps, so callbacks from background loading are delivered. downloadedSite
 * instead prepares a loaded site directly, for tests that start past the download screens.
 */
package net.rendavia.orpheodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.rendavia.orpheodroid.model.MultiSite;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteDownloadData;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.download.NotificationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a person would: starts the launcher, lets background loads finish, and
 * follows the screens that the app opens.
 */
public class AppDriver {
	/**
	 * Runs the main looper until the condition holds, while background tasks go on.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		// Gives up after 30 seconds with an AssertionError, so a screen that never appears fails
		// the test instead of hanging it.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs everything queued on the main looper; the sleep then lets other threads
			// post more work before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The sample site as the app has it after English is chosen: served, downloaded and loaded.
	 */
	public static Site downloadedSite() throws Exception {
		SiteServer.start();
		Application app = RuntimeEnvironment.getApplication();
		MultiSite multiSite = ((OrpheoApplication) app).getMultiSite();
		// The site list is loaded before a site can be looked up by its id.
		multiSite.load();
		Site site = multiSite.getSite("Fujian");
		site.getConf().setMessage("eng");
		// SiteDownloadData is given the site's configuration and the language label; site.load
		// follows it, so the site reads what that load produced.
		new SiteDownloadData(app, site.getConf(), "English", false, new NotificationHelper(app)).load();
		site.load();
		return site;
	}

	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolving ACTION_MAIN with CATEGORY_LAUNCHER in the app's own package finds the launcher
		// activity without naming it here.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
	}

	/**
	 * Waits for the next screen that the app starts, checks its class and creates it.
	 */
	public static <T extends Activity> T follow(Class<T> cls) {
		return followController(cls).get();
	}

	/**
	 * As follow, but hands back the controller, for tests that drive the screen's lifecycle.
	 */
	public static <T extends Activity> ActivityController<T> followController(Class<T> cls) {
		// A one-element array lets the lambda hand the popped intent back.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// followed only once.
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertNotNull(next[0].getComponent());
		// Fails when the app opened a different screen than the one expected.
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, next[0]).setup();
	}
}
