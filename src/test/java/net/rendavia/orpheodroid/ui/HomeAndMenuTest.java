/*
 * Exercises the screens between the home page and the site menu: HomeAudioActivity and
 * HomeVideoActivity hand over to MenuActivity, the menu builds its tabs from the site's settings
 * and the intent, and SiteLoadingActivity loads the site. setUp gives ShadowMediaPlayer a media
 * length so the home audio can play, and some tests replace it to get long or unplayable media.
 * Site settings are changed by writing private fields with ReflectionHelpers, and the tests poll
 * with waitUntil until the screen reaches the expected state.
 */
package net.rendavia.orpheodroid.ui;

import static net.rendavia.orpheodroid.AppDriver.downloadedSite;
import static net.rendavia.orpheodroid.AppDriver.follow;
import static net.rendavia.orpheodroid.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.bookmarks.BookmarksActivity;
import net.rendavia.orpheodroid.ui.keyboard.KeyboardActivity;
import net.rendavia.orpheodroid.ui.list.ListActivity;
import net.rendavia.orpheodroid.ui.map.MyMapActivity;
import net.rendavia.orpheodroid.ui.news.BrowserActivity;
import net.rendavia.orpheodroid.ui.qrcode.QRCodeActivity;
import net.rendavia.orpheodroid.ui.score.ScoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeAndMenuTest {
	private Site site;

	@Before
	public void setUp() throws Exception {
		// Every data source is reported as 3000 ms long, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		site = downloadedSite();
	}

	private static Intent siteIntent(Class<?> cls) {
		// Every screen here finds its site through the SiteID extra.
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("SiteID", "Fujian");
	}

	private static List<String> tabTitles(MenuActivity menu) {
		TabHost tabHost = (TabHost) menu.findViewById(R.id.tabhost);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			View tab = tabHost.getTabWidget().getChildTabViewAt(i);
			// Hidden tabs are listed as "(hidden)", so each position in the list equals the tab's
			// index.
			titles.add(tab.getVisibility() == View.VISIBLE ? ((TextView) tab.findViewById(android.R.id.title)).getText().toString() : "(hidden)");
		}
		return titles;
	}

	@Test
	public void skippingTheHomeAudioOpensTheMenuWithTheEnabledTabs() throws Exception {
		HomeAudioActivity home = Robolectric.buildActivity(HomeAudioActivity.class, siteIntent(HomeAudioActivity.class)).setup().get();
		View skip = home.findViewById(R.id.passer);
		// The skip button is waited for rather than assumed to be visible at once.
		waitUntil(() -> skip.getVisibility() == View.VISIBLE);
		skip.performClick();
		MenuActivity menu = follow(MenuActivity.class);
		assertTrue(home.isFinishing());

		assertEquals(List.of("(hidden)", "Map", "List", "Score", "Keypad", "Bookmarks", "QR code", "News"), tabTitles(menu));
		TabHost tabHost = (TabHost) menu.findViewById(R.id.tabhost);
		List<Class<?>> started = new ArrayList<Class<?>>();
		// Starting at 1 skips the hidden tab; each selection starts its activity as a child of the
		// menu, and the classes must come in this order.
		for (int i = 1; i < tabHost.getTabWidget().getTabCount(); i++) {
			tabHost.setCurrentTab(i);
			Activity tab = menu.getLocalActivityManager().getCurrentActivity();
			assertEquals(menu, tab.getParent());
			started.add(tab.getClass());
		}
		assertEquals(List.of(MyMapActivity.class, ListActivity.class, ScoreActivity.class, KeyboardActivity.class, BookmarksActivity.class, QRCodeActivity.class,
				BrowserActivity.class), started);
	}

	@Test
	public void aRotationEndsTheSlideshowTimerAndTheNewScreenGoesOnFromThePosition() throws Exception {
		// Three photos of 100 s each; the rotation comes 0.2 s before the second one.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300000, 0));
		// The controller is kept so the activity can be recreated and torn down later.
		ActivityController<HomeAudioActivity> home = Robolectric.buildActivity(HomeAudioActivity.class, siteIntent(HomeAudioActivity.class)).setup();
		HomeAudioActivity first = home.get();
		waitUntil(() -> first.findViewById(R.id.passer).getVisibility() == View.VISIBLE);
		MediaPlayer player = ReflectionHelpers.getField(first, "player");
		// Idling for 99800 ms minus the time already played brings playback to 99.8 s; for
		// example, after 500 ms played the looper idles 99300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99800 - player.getCurrentPosition()));
		home.recreate();
		// The first instance's timer, read after the recreate, must refuse a new task, which a
		// cancelled Timer does with IllegalStateException.
		Timer timer = ReflectionHelpers.getField(first, "timer");
		assertThrows("cancelled", IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {}
		}, 0));
		// The new instance must carry on from the player's position and reach photo 2.
		waitUntil(() -> ReflectionHelpers.<Integer>getField(home.get(), "currentPhoto") == 2);
		home.pause().stop().destroy();
	}

	@Test
	public void whenTheHomeAudioCannotBePlayedTheMenuOpens() throws Exception {
		// A provider answering null leaves the player with no media for its source, so the home
		// audio cannot play.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		HomeAudioActivity home = Robolectric.buildActivity(HomeAudioActivity.class, siteIntent(HomeAudioActivity.class)).setup().get();
		follow(MenuActivity.class);
		assertTrue(home.isFinishing());
	}

	@Test
	public void theHelpButtonOpensTheHelpPage() throws Exception {
		HomeAudioActivity home = Robolectric.buildActivity(HomeAudioActivity.class, siteIntent(HomeAudioActivity.class)).setup().get();
		View help = home.findViewById(R.id.help);
		waitUntil(() -> help.getVisibility() == View.VISIBLE);
		help.performClick();
		HomeAudioHTMLActivity page = follow(HomeAudioHTMLActivity.class);
		// Help is the assets' help.html, loaded into the page's WebView.
		assertEquals("file:///android_asset/help.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void touchingTheHomeVideoOpensTheMenu() throws Exception {
		HomeVideoActivity home = Robolectric.buildActivity(HomeVideoActivity.class, siteIntent(HomeVideoActivity.class)).setup().get();
		// A single ACTION_DOWN at (10, 10) on the video surface is enough to move on to the menu.
		home.findViewById(R.id.home_surface).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		follow(MenuActivity.class);
		assertTrue(home.isFinishing());
	}

	@Test
	public void theMenuFollowsTheSiteFlagsAndTheTabThatTheIntentNames() throws Exception {
		// With maps and news off, the Map and News tabs are gone, so index 3 from the intent lands
		// on Keypad.
		ReflectionHelpers.setField(site.getConf(), "isMapsAvailable", false);
		ReflectionHelpers.setField(site.getConf(), "isNewsAvailable", false);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, siteIntent(MenuActivity.class).putExtra("CurrentTabIndex", 3)).setup().get();
		assertEquals(List.of("(hidden)", "List", "Score", "Keypad", "Bookmarks", "QR code"), tabTitles(menu));
		assertEquals(3, menu.getCurrentTab());
	}

	@Test
	public void aSiteOnTheExternalMapProviderGetsNoMapTab() throws Exception {
		// A site on the external map provider loses only the Map tab.
		ReflectionHelpers.setField(site.getConf(), "isSiteUseGoogleMap", true);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, siteIntent(MenuActivity.class)).setup().get();
		assertEquals(List.of("(hidden)", "List", "Score", "Keypad", "Bookmarks", "QR code", "News"), tabTitles(menu));
	}

	@Test
	public void theMenuOfASiteWithEmbeddedDataComesBackAfterARotation() throws Exception {
		ReflectionHelpers.setField(site.getConf(), "hasEmbeddedData", true);
		// With embedded data, the recreated menu must build its tab host again, and the test
		// passes once the tab host is found.
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, siteIntent(MenuActivity.class).putExtra("CurrentTabIndex", 4)).setup();
		menu.recreate();
		waitUntil(() -> menu.get().findViewById(R.id.tabhost) != null);
	}

	@Test
	public void aMenuForAnUnknownSiteCloses() throws Exception {
		// The extra replaces "Fujian" with an id no site has, and the menu must finish at once.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, siteIntent(MenuActivity.class).putExtra("SiteID", "Elsewhere")).setup().get();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aMenuOpenedWhileAnotherTaskLoadsTheSiteShowsItsTabsAfterThatLoad() throws Exception {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTask work is collected in tasks and runs only when the test chooses.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		site.invalidate();
		site.getConf().setLanguage("English");
		// Marking the site as loading makes it look as if another task is loading it while the
		// menu is created.
		site.setLoading(true);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, siteIntent(MenuActivity.class)).setup().get();
		// The load finishes first and the queued tasks run after it, and only then must the menu's
		// tab host appear.
		site.load();
		tasks.forEach(Runnable::run);
		waitUntil(() -> menu.findViewById(R.id.tabhost) != null);
	}

	@Test
	public void siteLoadingAnswersOk() throws Exception {
		site.invalidate();
		// The site is invalidated first, so the loading screen has real work to do before it
		// finishes with RESULT_OK.
		Activity loading = Robolectric.buildActivity(SiteLoadingActivity.class, siteIntent(SiteLoadingActivity.class)).setup().get();
		waitUntil(loading::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
		assertTrue(site.isLoaded());
	}
}
