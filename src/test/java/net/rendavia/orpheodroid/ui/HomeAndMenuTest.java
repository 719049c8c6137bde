package net.rendavia.orpheodroid.ui;

import static net.rendavia.orpheodroid.AppDriver.downloadedSite;
import static net.rendavia.orpheodroid.AppDriver.follow;
import static net.rendavia.orpheodroid.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.map.MyMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeAndMenuTest {
	private Site site;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		site = downloadedSite();
	}

	private static Intent siteIntent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("SiteID", "Fujian");
	}

	private static List<String> tabTitles(MenuActivity menu) {
		TabHost tabHost = (TabHost) menu.findViewById(R.id.tabhost);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			View tab = tabHost.getTabWidget().getChildTabViewAt(i);
			titles.add(tab.getVisibility() == View.VISIBLE ? ((TextView) tab.findViewById(android.R.id.title)).getText().toString() : "(hidden)");
		}
		return titles;
	}

	@Test
	public void skippingTheHomeAudioOpensTheMenuWithTheEnabledTabs() throws Exception {
		HomeAudioActivity home = Robolectric.buildActivity(HomeAudioActivity.class, siteIntent(HomeAudioActivity.class)).setup().get();
		View skip = home.findViewById(R.id.passer);
		waitUntil(() -> skip.getVisibility() == View.VISIBLE);
		skip.performClick();
		MenuActivity menu = follow(MenuActivity.class);
		assertTrue(home.isFinishing());

		assertEquals(List.of("(hidden)", "Map", "List", "Score", "Keypad", "Bookmarks", "QR code", "News"), tabTitles(menu));
		Activity map = menu.getLocalActivityManager().getCurrentActivity();
		assertTrue(map instanceof MyMapActivity);
		assertEquals(menu, map.getParent());
	}

	@Test
	public void theHelpButtonOpensTheHelpPage() throws Exception {
		HomeAudioActivity home = Robolectric.buildActivity(HomeAudioActivity.class, siteIntent(HomeAudioActivity.class)).setup().get();
		View help = home.findViewById(R.id.help);
		waitUntil(() -> help.getVisibility() == View.VISIBLE);
		help.performClick();
		HomeAudioHTMLActivity page = follow(HomeAudioHTMLActivity.class);
		assertEquals("file:///android_asset/help.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void touchingTheHomeVideoOpensTheMenu() throws Exception {
		HomeVideoActivity home = Robolectric.buildActivity(HomeVideoActivity.class, siteIntent(HomeVideoActivity.class)).setup().get();
		home.findViewById(R.id.home_surface).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		follow(MenuActivity.class);
		assertTrue(home.isFinishing());
	}

	@Test
	public void theMenuFollowsTheSiteFlagsAndTheTabThatTheIntentNames() throws Exception {
		ReflectionHelpers.setField(site.getConf(), "isMapsAvailable", false);
		ReflectionHelpers.setField(site.getConf(), "isNewsAvailable", false);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, siteIntent(MenuActivity.class).putExtra("CurrentTabIndex", 3)).setup().get();
		assertEquals(List.of("(hidden)", "List", "Score", "Keypad", "Bookmarks", "QR code"), tabTitles(menu));
		assertEquals(3, menu.getCurrentTab());
	}

	@Test
	public void siteLoadingAnswersOk() throws Exception {
		site.invalidate();
		Activity loading = Robolectric.buildActivity(SiteLoadingActivity.class, siteIntent(SiteLoadingActivity.class)).setup().get();
		waitUntil(loading::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
		assertTrue(site.isLoaded());
	}
}
