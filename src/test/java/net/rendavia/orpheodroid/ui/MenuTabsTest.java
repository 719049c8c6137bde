/*
 * Open MenuActivity on one tab at a time and drive the keypad, bookmarks, QR scanner and news page
 * through their views, menus and dialogs. tab() builds a fresh menu for an index, keeps its
 * controller in menu, and waits until the hosted activity exists. Started intents come from
 * Robolectric's queue, so each check consumes the intent it inspects. Alert dialogs are read as
 * the latest one shown. setUp loads the downloaded site, which the restart and news tests then
 * change directly.
 */
package net.rendavia.orpheodroid.ui;

import static net.rendavia.orpheodroid.AppDriver.downloadedSite;
import static net.rendavia.orpheodroid.AppDriver.follow;
import static net.rendavia.orpheodroid.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.SiteServer;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.bookmarks.BookmarksActivity;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.keyboard.KeyboardActivity;
import net.rendavia.orpheodroid.ui.news.BrowserActivity;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;
import net.rendavia.orpheodroid.ui.player.MoviePlayerActivity;
import net.rendavia.orpheodroid.ui.player.TextPlayerActivity;
import net.rendavia.orpheodroid.ui.qrcode.QRCodeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.zxing.client.android.CaptureActivity;

/**
 * The keypad, bookmarks, QR code and news tabs, used from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTabsTest {
	/**
	 * Passed as CurrentTabIndex; each value selects the tab that hosts the screen it names.
	 */
	private static final int KEYPAD = 4, BOOKMARKS = 5, QR_CODE = 6, NEWS = 7;

	/**
	 * An empty folder, used only by the news test that starts SiteServer over it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Site site;
	/**
	 * Controller of the latest menu built by tab(); each call replaces it, and the restart test
	 * destroys it through this field.
	 */
	private ActivityController<MenuActivity> menu;

	@Before
	public void setUp() throws Exception {
		site = downloadedSite();
	}

	private Activity tab(int index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class).putExtra("SiteID", "Fujian").putExtra("CurrentTabIndex", index);
		menu = Robolectric.buildActivity(MenuActivity.class, intent).setup();
		// The hosted tab activity may not exist yet when setup returns, so its presence is
		// awaited.
		waitUntil(() -> menu.get().getLocalActivityManager().getCurrentActivity() != null);
		return menu.get().getLocalActivityManager().getCurrentActivity();
	}

	/** The screen that the app opened next: its class and the POI it was given. */
	private static void opened(Class<?> cls, int poiCode) {
		// Each call removes one queued intent. If nothing was started, next is null and the test
		// fails on getComponent.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		assertEquals(poiCode, next.getIntExtra("PoiCode", -1));
	}

	private static String alertMessage() {
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Requires the dialog to be showing, then dismisses it. The message is still read from its
		// shadow afterwards.
		assertTrue(alert.isShowing());
		alert.dismiss();
		return shadowOf(alert).getMessage().toString();
	}

	private static void press(Activity keypad, int... ids) {
		for (int id : ids) {
			keypad.findViewById(id).performClick();
		}
	}

	@Test
	public void keypadCodesOpenTheirPlayersAndBadCodesShowTheInvalidDialog() {
		KeyboardActivity keypad = (KeyboardActivity) tab(KEYPAD);
		TextView display = (TextView) keypad.findViewById(R.id.keyboard_displayTextView);
		// Cancel erases only the last digit: 1, 7, cancel leaves "1".
		press(keypad, R.id.keyboard_key1Button, R.id.keyboard_key7Button, R.id.keyboard_keyCancelButton);
		assertEquals("1", display.getText().toString());

		press(keypad, R.id.keyboard_keyPlayStop);
		// With "1" shown, play opens POI 1. Each colour key and # below then opens its own player
		// and POI.
		opened(AudioPlayerActivity.class, 1);
		press(keypad, R.id.keyboard_color0Button);
		opened(TextPlayerActivity.class, 3);
		press(keypad, R.id.keyboard_color1Button);
		opened(MoviePlayerActivity.class, 2);
		press(keypad, R.id.keyboard_color2Button);
		opened(GameActivity.class, 5);
		press(keypad, R.id.keyboarD_keySharpButton);
		opened(AudioPlayerActivity.class, 8);

		String invalid = keypad.getString(R.string.Keyboard_InvalidPoi);
		// Cancel clears the remaining "1", so play tries code 7, which no POI of the site has.
		press(keypad, R.id.keyboard_keyCancelButton, R.id.keyboard_key7Button, R.id.keyboard_keyPlayStop);
		assertEquals(invalid, alertMessage());
		press(keypad, R.id.keyboard_key0Button, R.id.keyboard_color0Button);
		// The colour key that opened POI 3 above now shows the invalid dialog, so what it opens
		// depends on the digits shown.
		assertEquals(invalid, alertMessage());
		// Neither bad code started anything; the opened calls above already emptied the queue.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter with no convert view, so titles are read
			// without laying out the list.
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleTextView)).getText().toString());
		}
		return titles;
	}

	/** Opens the options menu and picks the item with this title; false when the menu lacks it. */
	private static boolean menuItem(BookmarksActivity bookmarks, int title) {
		RoboMenu menu = new RoboMenu(bookmarks);
		bookmarks.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu runs after creation, as on a device; with no bookmarks the send
		// item is absent and menuItem returns false.
		bookmarks.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(bookmarks.getString(title))) {
				// Returns the activity's own result for the selected item; a title the menu lacks
				// gives false.
				return bookmarks.onOptionsItemSelected(menu.getItem(i));
			}
		}
		return false;
	}

	private static void addBookmark(BookmarksActivity bookmarks, String title) {
		assertTrue(menuItem(bookmarks, R.string.Bookmarks_AddBookmark));
		AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < pick.getListView().getAdapter().getCount(); i++) {
			items.add(pick.getListView().getAdapter().getItem(i).toString());
		}
		// indexOf gives -1 when no entry has this title.
		shadowOf(pick).clickOnItem(items.indexOf(title));
	}

	@Test
	public void bookmarksAreAddedFromTheVisiblePoisOpenTheirPoiAndAreSentByEmail() {
		BookmarksActivity bookmarks = (BookmarksActivity) tab(BOOKMARKS);
		ListView list = bookmarks.getListView();
		assertEquals(List.of(), rows(list));
		assertFalse(menuItem(bookmarks, R.string.Bookmarks_SendBookmarks));

		assertTrue(menuItem(bookmarks, R.string.Bookmarks_AddBookmark));
		AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The pick dialog lists 7 POIs, starting with Details; picking item 6 adds Welcome, as the
		// rows then show.
		assertEquals(7, pick.getListView().getAdapter().getCount());
		assertEquals("Details", pick.getListView().getAdapter().getItem(0).toString());
		shadowOf(pick).clickOnItem(6);
		addBookmark(bookmarks, "Garden");
		assertEquals(List.of("Welcome", "Garden"), rows(list));

		// populateItems lays out the row views so the item click has a child to hit; position 1 is
		// Garden, POI 8.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		opened(AudioPlayerActivity.class, 8);

		assertTrue(menuItem(bookmarks, R.string.Bookmarks_SendBookmarks));
		// The mail is started for a result, so it is read from the activity's shadow, not the
		// application's.
		Intent mail = shadowOf(bookmarks).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("bookmarks@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// One line per bookmark, as code and title, in the order they were added.
		assertEquals("Here are my bookmarks:\n - 1 : Welcome\n - 8 : Garden", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aBookmarkRemovedFromItsContextMenuStaysRemovedAfterARestart() {
		BookmarksActivity bookmarks = (BookmarksActivity) tab(BOOKMARKS);
		addBookmark(bookmarks, "Welcome");
		addBookmark(bookmarks, "Garden");
		ListView list = bookmarks.getListView();
		shadowOf(list).populateItems();
		// Long-pressing Welcome's row opens its context dialog, whose item 0 removes the bookmark.
		list.getChildAt(0).performLongClick();
		AlertDialog context = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(context).clickOnItem(0);
		assertEquals(List.of("Garden"), rows(list));

		// The app closes and starts again: the site is forgotten, English is chosen again and the
		// menu loads the site anew from its files.
		menu.pause().stop().destroy();
		site.invalidate();
		site.getConf().setLanguage("English");
		// Only Garden comes back after the site is reloaded, so the removal was stored where a
		// fresh load reads it.
		BookmarksActivity restarted = (BookmarksActivity) tab(BOOKMARKS);
		assertEquals(List.of("Garden"), rows(restarted.getListView()));
	}

	private static void scan(QRCodeActivity qr, String text) {
		qr.findViewById(R.id.scan_button).performClick();
		// Takes the capture activity that the scan button started.
		CaptureActivity camera = follow(CaptureActivity.class);
		// The stand-in's screen: the text field, then OK.
		ViewGroup screen = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) screen.getChildAt(0)).setText(text);
		screen.getChildAt(1).performClick();
		// OK must end the capture screen before its result code and intent are handed back to the
		// QR tab.
		assertTrue(camera.isFinishing());
		// receiveResult delivers that result to the QR tab as the answer to the capture intent.
		shadowOf(qr).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	@Test
	public void aScannedSiteCodeOpensItsPoiAndOtherCodesShowAnAlert() {
		QRCodeActivity qr = (QRCodeActivity) tab(QR_CODE);
		// Parameter p=3 opens POI 3; p=99 matches no POI; plain text is not a site code at all.
		scan(qr, "http://qr.audioguide.example/i.php?p=3");
		opened(TextPlayerActivity.class, 3);
		scan(qr, "http://qr.audioguide.example/i.php?p=99");
		assertEquals(qr.getString(R.string.QRCode_UnknownPOI), alertMessage());
		scan(qr, "Hello");
		assertEquals(qr.getString(R.string.QRCode_NotOrpheoCode), alertMessage());
	}

	private String newsPage() {
		BrowserActivity news = (BrowserActivity) tab(NEWS);
		WebView page = (WebView) news.findViewById(R.id.webView);
		// The URL appears only after the tab's page check finishes, so it is awaited.
		waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void theNewsPageFollowsTheChosenLanguage() {
		// English gives en.php under the news URL; after setMessage("fra") the same tab loads
		// fr.php.
		assertEquals("http://127.0.0.1:18080/news/en.php", newsPage());
		site.getConf().setMessage("fra");
		assertEquals("http://127.0.0.1:18080/news/fr.php", newsPage());
	}

	@Test
	public void withoutALanguagePageTheNewsUrlItselfLoads() throws Exception {
		// SiteServer is started over the empty temporary folder, and the tab then loads the bare
		// news URL.
		SiteServer.start(folder.getRoot());
		assertEquals("http://127.0.0.1:18080/news/", newsPage());
	}

	@Test
	public void leavingTheNewsDuringItsPageCheckLoadsNothing() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTasks are collected in the list instead of run, so the page check is still pending
		// when the activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("SiteID", "Fujian").putExtra("URL", site.getConf().getNewsURL());
		ActivityController<BrowserActivity> news = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		WebView page = (WebView) news.get().findViewById(R.id.webView);
		news.pause().stop().destroy();
		// The pending tasks run only after destroy and must leave the WebView with no loaded URL.
		tasks.forEach(Runnable::run);
		assertNull(shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void backOnTheseTabsShowsTheHomeScreen() {
		// Each tab is built fresh, and back on it must start the home screen intent.
		for (int index : new int[] {KEYPAD, BOOKMARKS, QR_CODE, NEWS}) {
			tab(index).onBackPressed();
			Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_MAIN, home.getAction());
			assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		}
	}
}
