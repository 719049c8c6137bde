/*
 * Load the sample site from the local SiteServer and exercise the POI list, the landscape
 * coverflow and the audio, text, HTML, video and AR screens through row taps and controller
 * buttons. setUp starts the server, gives every media source a fixed duration, and loads the
 * multi-site, the site's English download data and the site, in that order. The helpers build the
 * root or a child list, tap a row or its arrow, and return the intent that was started. open()
 * checks the intent's class before building that activity. playAudio keeps the audio controller in
 * a field so tearDown can end its lifecycle.
 */
package net.rendavia.orpheodroid.ui;

import static net.rendavia.orpheodroid.AppDriver.follow;
import static net.rendavia.orpheodroid.AppDriver.followController;
import static net.rendavia.orpheodroid.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.SiteServer;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteDownloadData;
import net.rendavia.orpheodroid.ui.coverflow.CoverFlow;
import net.rendavia.orpheodroid.ui.coverflow.PoiCoverFlowActivity;
import net.rendavia.orpheodroid.ui.download.NotificationHelper;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.html.HTMLActivity;
import net.rendavia.orpheodroid.ui.list.ListActivity;
import net.rendavia.orpheodroid.ui.player.ARPlayerActivity;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;
import net.rendavia.orpheodroid.ui.player.MoviePlayerActivity;
import net.rendavia.orpheodroid.ui.player.MoviePlayerActivityTEST;
import net.rendavia.orpheodroid.ui.player.TextPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The POI list, the coverflow and the players over the sample site, driven through the list's rows
 * and the controllers' buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
	private Application app;
	private Site site;
	/**
	 * Set only by playAudio, so it stays null in tests without audio and tearDown skips it.
	 */
	private ActivityController<AudioPlayerActivity> audio;
	/**
	 * The running audio activity, read by caption and shownColour.
	 */
	private AudioPlayerActivity player;

	@Before
	public void setUp() throws Exception {
		SiteServer.start();
		app = RuntimeEnvironment.getApplication();
		// Every data source reports 12000 ms with no preparation delay, long enough for the 3 + 4
		// + 5 s picture timings.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(12000, 0));
		site = ((OrpheoApplication) app).getMultiSite().getSite("Fujian");
		((OrpheoApplication) app).getMultiSite().load();
		// The English download data is loaded before site.load.
		new SiteDownloadData(app, site.getConf(), "English", false, new NotificationHelper(app)).load();
		site.load();
	}

	@After
	public void tearDown() {
		// Ends the audio player's image switching thread.
		if (audio != null) {
			audio.pause().stop().destroy();
		}
	}

	private void playAudio(int row) {
		audio = Robolectric.buildActivity(AudioPlayerActivity.class, tap(list(null), row)).setup();
		player = audio.get();
		// Tests touch the player only after its progress bar turns invisible.
		waitUntil(() -> player.findViewById(R.id.audioplayer_progressBar).getVisibility() == View.INVISIBLE);
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// A wrong intent fails here, naming both classes, instead of building the wrong screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The root list, or the list that a row's arrow opens. */
	private ListActivity list(Intent intent) {
		// A null intent gives the root list, marked with RootPois; otherwise the intent comes from
		// a row's arrow.
		intent = intent != null ? intent : new Intent().putExtra("SiteID", "Fujian").putExtra("RootPois", true);
		return Robolectric.buildActivity(ListActivity.class, intent).setup().get();
	}

	private static View row(Activity list, int position) {
		// Idling lets the list lay out its rows. getChildAt counts from the first visible row,
		// which equals the position while the list is unscrolled.
		shadowOf(Looper.getMainLooper()).idle();
		return ((AdapterView<?>) list.findViewById(R.id.poiListView)).getChildAt(position);
	}

	private static Intent tap(Activity list, int position) {
		((AdapterView<?>) list.findViewById(R.id.poiListView)).performItemClick(row(list, position), position, position);
		return shadowOf(list).getNextStartedActivity();
	}

	private static Intent arrow(Activity list, int position) {
		row(list, position).findViewById(R.id.accessoryImageView).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private String caption() {
		return text(player.findViewById(R.id.audioplayer_textView));
	}

	/** The main colour of the audio player's picture. */
	private int shownColour() {
		int pixel = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.audioplayer_imageView)).getDrawable()).getBitmap().getPixel(0, 0);
		// Pixel (0, 0) is tested for red first, then green: (200, 30, 30) gives RED, (20, 200, 20)
		// gives GREEN, and anything else gives BLUE.
		return Color.red(pixel) > 128 ? Color.RED : Color.green(pixel) > 128 ? Color.GREEN : Color.BLUE;
	}

	private static void assertStarts(Class<?> cls, int code, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertEquals("Fujian", intent.getStringExtra("SiteID"));
		// -1 is the default for a missing PoiCode, so the check fails rather than matching.
		assertEquals(code, intent.getIntExtra("PoiCode", -1));
	}

	@Test
	public void listRowsShowThePoisAndTapsOpenTheirPlayers() throws Exception {
		ListActivity list = list(null);
		// Each title starts with the POI code, and the parse below reads it: "5 - Quiz" gives 5.
		String[] titles = { "1 - Welcome", "2 - Intro film", "3 - History", "5 - Quiz", "6 - Statue", "8 - Garden" };
		Class<?>[] players = { AudioPlayerActivity.class, MoviePlayerActivity.class, TextPlayerActivity.class,
				GameActivity.class, ARPlayerActivity.class, AudioPlayerActivity.class };
		// 0 marks a row without a background; the others name the colour resource its background
		// must use.
		int[] colours = { 0, R.color.poi_codeInfo1, R.color.poi_codeInfo0, R.color.poi_codeInfo2, 0, 0 };
		for (int i = 0; i < titles.length; i++) {
			View row = row(list, i);
			assertEquals(titles[i], text(row.findViewById(R.id.titleTextView)));
			// Only Welcome, the POI with a child list, shows an arrow.
			assertEquals("arrow", i == 0, ((ImageView) row.findViewById(R.id.accessoryImageView)).getDrawable() != null);
			if (colours[i] != 0) {
				assertEquals(app.getColor(colours[i]), ((ColorDrawable) row.getBackground()).getColor());
			} else {
				assertNull(row.getBackground());
			}
			assertStarts(players[i], Integer.parseInt(titles[i].split(" ")[0]), tap(list, i));
		}
		Intent video = tap(list, 1);
		assertEquals("Intro film", video.getStringExtra("Title"));
		assertEquals("file://" + site.getConf().getSiteDirString() + "video/intro.mp4", video.getStringExtra("URL"));
		Intent game = tap(list, 3);
		assertEquals(site.getConf().getSiteDirString() + "game/game.xml", game.getStringExtra("URL"));
		assertEquals(1, game.getIntExtra("TabIndex", 0));

		// Welcome's arrow opens a list holding only POI 4, an HTML page given by a relative URL.
		ListActivity details = list(arrow(list, 0));
		assertEquals(1, ((AdapterView<?>) details.findViewById(R.id.poiListView)).getCount());
		assertEquals("4 - Details", text(row(details, 0).findViewById(R.id.titleTextView)));
		Intent html = tap(details, 0);
		assertStarts(HTMLActivity.class, 4, html);
		assertEquals("details.html", html.getStringExtra("URL"));
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheListOpensTheCoverflowOfItsPois() throws Exception {
		list(null);
		// In landscape the list starts the coverflow, which follow then takes.
		PoiCoverFlowActivity coverflow = follow(PoiCoverFlowActivity.class);
		CoverFlow covers = coverflow.findViewById(R.id.coverflow);
		assertEquals(6, covers.getCount());
		Bitmap file = BitmapFactory.decodeFile(site.getConf().getSiteDirString() + "thumbnails/coverflow/history.png");
		Bitmap cover = (Bitmap) covers.getAdapter().getItem(2);
		// The cover is half the file's width; a height above half the file's height leaves room
		// for the reflection below it.
		assertEquals(file.getWidth() / 2, cover.getWidth());
		assertTrue("a reflection below", cover.getHeight() > file.getHeight() / 2);

		covers.setSelection(2);
		// The title updates only after the looper idles following the selection.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("History", coverflow.getTitle().toString());
		View selected = covers.getSelectedView();
		covers.performItemClick(selected, 2, 2);
		assertStarts(TextPlayerActivity.class, 3, shadowOf(coverflow).getNextStartedActivity());
		covers.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, selected.getLeft() + 5, selected.getTop() + 5, 0));
		// An ACTION_DOWN held for 1 s of looper time counts as a long press and toasts the title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("a long press shows the title", "History", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "land")
	public void turningTheCoverflowBackToPortraitEndsIt() throws Exception {
		list(null);
		ActivityController<PoiCoverFlowActivity> coverflow = followController(PoiCoverFlowActivity.class);
		RuntimeEnvironment.setQualifiers("port");
		// Turning back to portrait must finish the coverflow with RESULT_OK.
		coverflow.configurationChange();
		assertTrue(coverflow.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(coverflow.get()).getResultCode());
	}

	@Test
	public void theAudioPlayerShowsTheId3PicturesWithTheirCaptionsAndTiming() throws Exception {
		playAudio(0);
		Gallery gallery = player.findViewById(R.id.audioplayer_gallery);
		assertEquals(3, gallery.getCount());
		assertEquals("Red hall", caption());
		assertEquals(Color.RED, shownColour());
		// The gallery holds three ID3 pictures; tapping item 2 replaces Red with Green.
		gallery.performItemClick(gallery.getChildAt(2), 2, 2);
		assertEquals("Green hall", caption());
		assertEquals(Color.GREEN, shownColour());

		// The pictures last 3 s, 4 s and 5 s: 3.5 s into the audio the second one shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		// Although Green was picked by hand, the audio position at 3.5 s selects item 1, the Blue
		// picture.
		waitUntil(() -> gallery.getSelectedItemPosition() == 1);
		assertEquals("Blue hall", caption());
		assertEquals(Color.BLUE, shownColour());
	}

	@Test
	public void theControllerPlaysPausesBookmarksOpensTheTextAndGoesToTheNextAudioPoi() throws Exception {
		playAudio(0);
		ImageView play = player.findViewById(R.id.mediacontroller_playButton);
		// Playback starts at once, so the button shows pause; a click pauses and swaps in the play
		// icon.
		assertEquals(R.drawable.pause_black, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.play_black, shadowOf(play.getDrawable()).getCreatedFromResId());
		// The backward button is hidden on the first audio POI.
		assertEquals(View.GONE, player.findViewById(R.id.mediacontroller_backwardButton).getVisibility());

		player.findViewById(R.id.mediacontroller_infoButton).performClick();
		AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recorded in the Fujian museum.", shadowOf(info).getMessage().toString());
		info.dismiss();

		View bookmark = player.findViewById(R.id.mediacontroller_bookmarkButton);
		bookmark.performClick();
		assertTrue(site.getBookmarks().isBookmarked(1));
		assertEquals(app.getString(R.string.Bookmarks_BookmarkAdded), ShadowToast.getTextOfLatestToast());
		// Once the POI is bookmarked, the button is hidden.
		assertEquals(View.GONE, bookmark.getVisibility());

		player.findViewById(R.id.mediacontroller_textButton).performClick();
		// The text button opens POI 4, Welcome's child page.
		assertStarts(HTMLActivity.class, 4, shadowOf(player).getNextStartedActivity());
		player.findViewById(R.id.mediacontroller_forwardButton).performClick();
		// Forward from POI 1 opens POI 6 in the AR player, passing 2, 3 and 5, and finishes the
		// audio player.
		assertStarts(ARPlayerActivity.class, 6, shadowOf(player).getNextStartedActivity());
		assertTrue(player.isFinishing());
	}

	@Test
	public void theLastAudioPoiGoesBackToThePreviousOne() throws Exception {
		playAudio(5);
		assertEquals("Garden", player.getTitle().toString());
		// Garden, the last row, has no pictures and no forward button; backward leads to POI 6.
		assertEquals("no ID3 pictures", 0, ((Gallery) player.findViewById(R.id.audioplayer_gallery)).getCount());
		assertEquals(View.GONE, player.findViewById(R.id.mediacontroller_forwardButton).getVisibility());
		player.findViewById(R.id.mediacontroller_backwardButton).performClick();
		assertStarts(ARPlayerActivity.class, 6, shadowOf(player).getNextStartedActivity());
	}

	@Test
	public void textAndHtmlPoisShowTheirContent() throws Exception {
		TextPlayerActivity history = open(TextPlayerActivity.class, tap(list(null), 2));
		String text = text(history.findViewById(R.id.textplayer_textView));
		assertTrue(text.startsWith("The museum opened in 1892"));
		// The text keeps its line breaks instead of joining lines.
		assertTrue("the line break stays", text.contains("restored in 2004.\nThe two stone lions"));

		HTMLActivity html = open(HTMLActivity.class, tap(list(arrow(list(null), 0)), 0));
		assertEquals("Details", html.getTitle().toString());
		// HTML content arrives through loadDataWithBaseURL, so its data is searched.
		String page = shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("The main hall is 40 metres long"));
	}

	@Test
	public void theVideoPlayersPlayTheVideoFile() throws Exception {
		Intent intent = tap(list(null), 1);
		MoviePlayerActivity movie = open(MoviePlayerActivity.class, intent);
		// The VideoView receives the intent's URL unchanged.
		assertEquals(intent.getStringExtra("URL"), shadowOf((VideoView) movie.findViewById(R.id.videoView)).getVideoURIString());

		Intent surface = new Intent(app, MoviePlayerActivityTEST.class).putExtra("SiteID", "Fujian").putExtra("PoiCode", 2);
		MoviePlayerActivityTEST test = open(MoviePlayerActivityTEST.class, surface);
		SurfaceView view = test.findViewById(R.id.videoplayer_surface);
		// The callbacks are called by hand with the view's holder, so the player can be created on
		// that surface.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		shadowOf(Looper.getMainLooper()).idle();
		ImageView play = test.findViewById(R.id.mediacontroller_playButton);
		assertEquals(R.drawable.pause_black, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		// A click while playing pauses the surface player.
		assertFalse(test.isPlaying());
	}

	@Test
	public void aRecycledRowTakesTheArrowAndColourOfItsNewPoi() throws Exception {
		ListActivity list = list(null);
		AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.poiListView);
		// Welcome's row (arrow) is reused for Intro film (coloured), then for Garden (neither).
		View row = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
		row.findViewById(R.id.accessoryImageView).performClick();
		// The reused row's arrow starts nothing, so Welcome's arrow did not carry over.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertNull(rows.getAdapter().getView(5, row, rows).getBackground());
	}

	@Test
	public void theAlbumTagsTimesAddUpSoEachPictureLastsItsOwnTime() throws Exception {
		playAudio(0);
		Gallery gallery = player.findViewById(R.id.audioplayer_gallery);
		// 3 s, 4 s and 5 s: the second picture shows from 3 s to 7 s.
		player.pause();
		player.seekTo(6000);
		waitUntil(() -> gallery.getSelectedItemPosition() != 0);
		assertEquals("Blue hall", caption());
	}

	@Test
	public void aNewVideoSurfaceReleasesThePlayerOfTheLastOne() throws Exception {
		Intent surface = new Intent(app, MoviePlayerActivityTEST.class).putExtra("SiteID", "Fujian").putExtra("PoiCode", 2);
		MoviePlayerActivityTEST test = open(MoviePlayerActivityTEST.class, surface);
		SurfaceHolder holder = ((SurfaceView) test.findViewById(R.id.videoplayer_surface)).getHolder();
		test.surfaceCreated(holder);
		// The first player is read by reflection before the surface is destroyed and created
		// again.
		MediaPlayer first = ReflectionHelpers.getField(test, "mMediaPlayer");
		test.surfaceDestroyed(holder);
		test.surfaceCreated(holder);
		// The first player reaching END shows that it was released when the new surface arrived.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}
}
