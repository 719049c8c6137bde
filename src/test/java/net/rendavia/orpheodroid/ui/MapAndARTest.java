/*
 * Drive the sample site's floor map, the GPS billboard view and the AR player under Robolectric,
 * then check what reaches the mobile SDK: billboard positions, label pixels, visibility and model
 * transforms. The helpers build intents for the site and move the simulated GPS fix, idling the
 * looper after each move. They also render the expected label bitmaps, so textures can be compared
 * byte for byte. setUp loads the downloaded site before every test. The debug-position test edits
 * that site's configuration by reflection before the GPS activity is built.
 */
package net.rendavia.orpheodroid.ui;

import static net.rendavia.orpheodroid.AppDriver.downloadedSite;
import static net.rendavia.orpheodroid.AppDriver.follow;
import static net.rendavia.orpheodroid.AppDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.metaio.unifeye.ndk.IUnifeyeMobileAndroid;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;
import com.metaio.unifeye.ndk.ImageStruct;
import com.metaio.unifeye.ndk.Vector3d;

import java.nio.ByteBuffer;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.llatracking.GPSLocationBasedActivity;
import net.rendavia.orpheodroid.ui.map.MyMapActivity;
import net.rendavia.orpheodroid.ui.player.ARPlayerActivity;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapAndARTest {
	/**
	 * Loaded in setUp; only the debug-position test changes it, and it does so before building the
	 * GPS activity.
	 */
	private Site site;

	@Before
	public void setUp() throws Exception {
		site = downloadedSite();
	}

	/**
	 * Every screen here finds its site through the "SiteID" extra, so every intent carries the
	 * sample site's ID.
	 */
	private static Intent siteIntent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("SiteID", "Fujian");
	}

	/**
	 * Feeds one fix through the shadow LocationManager, then idles the main looper so work posted
	 * for the new fix has run before the next onDrawFrame.
	 */
	private static void deviceAt(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the map's tag at this index and returns the intent it starts, if any. */
	private static Intent clickTag(MyMapActivity map, int tag) {
		((ViewGroup) map.findViewById(R.id.layoutMap)).getChildAt(1 + tag).performClick();
		// Child 0 of layoutMap is not a tag, hence the 1 + tag above. getNextStartedActivity
		// removes the intent it returns and gives null when the click started nothing, as with a
		// tag that only switches floors.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * -1 is the default when the PoiCode extra is absent, so a missing code fails against any real
	 * code.
	 */
	private static void assertPlayer(Class<?> player, int poiCode, Intent intent) {
		assertEquals(player.getName(), intent.getComponent().getClassName());
		assertEquals(poiCode, intent.getIntExtra("PoiCode", -1));
	}

	/**
	 * The list is read only once the SDK holds exactly one billboard group, because billboards may
	 * still be loading when setup returns.
	 */
	private static List<IUnifeyeMobileGeometry> billboards(GPSLocationBasedActivity gps) {
		IUnifeyeMobileAndroid sdk = gps.getMobileSDK();
		waitUntil(() -> sdk.getBillboardGroups().size() == 1);
		return sdk.getBillboardGroups().get(0).getBillboards();
	}

	/** The pixels of a bubble labelled as the GPS view labels a billboard. */
	private static byte[] label(String title, String distance) {
		// The decoded resource is copied into a mutable ARGB_8888 bitmap because a Canvas can draw
		// only into a mutable bitmap.
		Bitmap bubble = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.ar_bubble_big).copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// The sizes, colour, centring and the 110 px offset below must match the view's own
		// drawing exactly, because tests compare raw bytes and one differing pixel fails them.
		paint.setTextSize(33);
		new Canvas(bubble).drawText(title, bubble.getWidth() / 2, bubble.getHeight() / 2, paint);
		paint.setTextSize(40);
		new Canvas(bubble).drawText(distance, bubble.getWidth() / 2, bubble.getHeight() / 2 + 110, paint);
		// getByteCount is width × height × 4 for ARGB_8888, so the array holds every pixel.
		ByteBuffer pixels = ByteBuffer.allocate(bubble.getByteCount());
		bubble.copyPixelsToBuffer(pixels);
		return pixels.array();
	}

	/**
	 * A snapshot at call time, so it must be taken after the onDrawFrame that should update
	 * visibility.
	 */
	private static boolean[] visibility(List<IUnifeyeMobileGeometry> billboards) {
		boolean[] visible = new boolean[billboards.size()];
		for (int i = 0; i < visible.length; i++) {
			visible[i] = billboards.get(i).getIsVisible();
		}
		return visible;
	}

	/**
	 * Gives assertArrayEquals all three axes at once, checked with a delta of 0.
	 */
	private static float[] xyz(Vector3d v) {
		return new float[] { v.getX(), v.getY(), v.getZ() };
	}

	@Test
	public void mapTagsOpenTheirPoisAndMapLinksSwitchTheMap() {
		MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, siteIntent(MyMapActivity.class)).setup().get();
		assertEquals("Ground floor", map.getTitle().toString());
		// Three tags follow the map's first child. Tag 0 opens POI 1 in the audio player, tag 1
		// opens POI 5 in the game, and tag 2 starts nothing but switches to the first floor.
		assertEquals(1 + 3, ((ViewGroup) map.findViewById(R.id.layoutMap)).getChildCount());
		assertPlayer(AudioPlayerActivity.class, 1, clickTag(map, 0));
		assertPlayer(GameActivity.class, 5, clickTag(map, 1));
		assertEquals(null, clickTag(map, 2));

		assertEquals("First floor", map.getTitle().toString());
		// The first floor has two tags: tag 0 opens POI 6 in the AR player and tag 1 links back to
		// the ground floor.
		assertEquals(1 + 2, ((ViewGroup) map.findViewById(R.id.layoutMap)).getChildCount());
		assertPlayer(ARPlayerActivity.class, 6, clickTag(map, 0));
		clickTag(map, 1);
		assertEquals("Ground floor", map.getTitle().toString());
	}

	@Test
	@Config(qualifiers = "land")
	public void theLandscapeMapOpensTheGpsViewWhereTheSliderHidesFarBillboards() {
		// The device starts on the Welcome waypoint, which is why Welcome's label later reads 0 m.
		deviceAt(48.8550, 2.3450);
		Robolectric.buildActivity(MyMapActivity.class, siteIntent(MyMapActivity.class)).setup();
		GPSLocationBasedActivity gps = follow(GPSLocationBasedActivity.class);
		List<IUnifeyeMobileGeometry> billboards = billboards(gps);
		assertTrue(gps.getMobileSDK().getTrackingData().endsWith("/TrackingData_GPSCompass.xml"));

		// Waypoints 1, 5 and 6 are linked by map tags; 8 is not.
		assertEquals(3, billboards.size());
		// Billboard 1 is Quiz, 0.001° north and east of the device. At this latitude that is about
		// 111 m by 73 m, which gives the 133 m on its label.
		assertEquals(48.8560, billboards.get(1).getMoveTranslationLLA().getLatitude(), 0);
		assertEquals(2.3460, billboards.get(1).getMoveTranslationLLA().getLongitude(), 0);
		// Labels are drawn during a frame, so textures are read only after onDrawFrame.
		gps.onDrawFrame();
		assertArrayEquals(label("Welcome", "0 m"), billboards.get(0).getTexture().getBuffer());
		assertArrayEquals(label("Quiz", "133 m"), billboards.get(1).getTexture().getBuffer());
		assertArrayEquals(label("Statue", "665 m"), billboards.get(2).getTexture().getBuffer());

		SeekBar slider = (SeekBar) gps.findViewById(R.id.ar_seekbar);
		// Progress 2 shows "<200m": Welcome at 0 m and Quiz at 133 m stay visible, and Statue at
		// 665 m hides.
		slider.setProgress(2);
		gps.onDrawFrame();
		assertEquals("Distance: <200m", ((TextView) gps.findViewById(R.id.ar_current_distance_max)).getText().toString());
		assertArrayEquals(new boolean[] { true, true, false }, visibility(billboards));
		// Progress 1 leaves only the 0 m billboard, so its limit lies below 133 m.
		slider.setProgress(1);
		gps.onDrawFrame();
		assertArrayEquals(new boolean[] { true, false, false }, visibility(billboards));

		// The user walks to the statue: the labels that show follow.
		deviceAt(48.8600, 2.3500);
		gps.onDrawFrame();
		// From the statue's coordinates Welcome is 665 m away, the figure the Statue label showed
		// at the start, so labels follow each new fix.
		assertArrayEquals(label("Welcome", "665 m"), billboards.get(0).getTexture().getBuffer());
	}

	@Test
	@Config(qualifiers = "land")
	public void inADebugBuildTheSitesFixedPositionReplacesTheDevicesFix() {
		// The test expects both the debuggable flag and isSiteUserPositionEnabled to be set for
		// the site's configured point to take over.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ReflectionHelpers.setField(site.getConf(), "isSiteUserPositionEnabled", true);
		ReflectionHelpers.setField(site.getConf(), "SiteUserPositionLatitude", 48.8600);
		ReflectionHelpers.setField(site.getConf(), "SiteUserPositionLongitude", 2.3500);
		GPSLocationBasedActivity gps = Robolectric.buildActivity(GPSLocationBasedActivity.class, siteIntent(GPSLocationBasedActivity.class)).setup().get();
		List<IUnifeyeMobileGeometry> billboards = billboards(gps);
		// The device then reports the Welcome position, yet Welcome still reads 665 m, the
		// distance from the configured point, so the device fix is ignored.
		deviceAt(48.8550, 2.3450);
		gps.onDrawFrame();
		assertArrayEquals(label("Welcome", "665 m"), billboards.get(0).getTexture().getBuffer());
	}

	@Test
	@Config(qualifiers = "land")
	public void touchingABillboardAsksThenPlaysItsPoi() {
		GPSLocationBasedActivity gps = Robolectric.buildActivity(GPSLocationBasedActivity.class, siteIntent(GPSLocationBasedActivity.class)).setup().get();
		// Gives Quiz a screen rectangle so that the touch at (150, 75), its centre, falls inside
		// it. The ACTION_UP goes to the content's first child view.
		billboards(gps).get(1).setScreenRect(new Rect(100, 50, 200, 100));
		ViewGroup content = (ViewGroup) gps.findViewById(android.R.id.content);
		content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 75, 0));

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The prompt names the billboard's POI title and its type.
		assertEquals("Play this point of interest?\nQuiz (GAME)", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive click posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertPlayer(GameActivity.class, 5, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theArPoiLoadsItsMarkerAndModelIntoTheRenderer() {
		ARPlayerActivity player = Robolectric.buildActivity(ARPlayerActivity.class, siteIntent(ARPlayerActivity.class).putExtra("PoiCode", 6)).setup().get();
		IUnifeyeMobileAndroid sdk = player.getMobileSDK();
		// The model is read once exactly one geometry has been loaded for POI 6.
		waitUntil(() -> sdk.getGeometries().size() == 1);
		assertTrue(sdk.getTrackingData().endsWith("/ar/tracking.xml"));
		IUnifeyeMobileGeometry model = sdk.getGeometries().get(0);
		assertTrue(model.getModelPath().endsWith("/ar/statue.md2"));
		// A delta of 0 means the translation, scale and rotation must match exactly.
		assertArrayEquals(new float[] { 1.5f, -2, 0.25f }, xyz(model.getMoveTranslation()), 0);
		assertArrayEquals(new float[] { 2, 2, 2 }, xyz(model.getMoveScale()), 0);
		assertArrayEquals(new float[] { 0, 90, 180 }, xyz(model.getMoveRotation()), 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void aBillboardHiddenByTheSliderShowsAgainWhenTheUserWalksUpToIt() {
		deviceAt(48.8550, 2.3450);
		GPSLocationBasedActivity gps = Robolectric.buildActivity(GPSLocationBasedActivity.class, siteIntent(GPSLocationBasedActivity.class)).setup().get();
		List<IUnifeyeMobileGeometry> billboards = billboards(gps);
		// Frames run before and after the slider change, so the billboards are hidden under
		// progress 1 before the walk.
		gps.onDrawFrame();
		((SeekBar) gps.findViewById(R.id.ar_seekbar)).setProgress(1);
		gps.onDrawFrame();
		deviceAt(48.8600, 2.3500);
		gps.onDrawFrame();
		// After the walk Welcome is 665 m away and Quiz over 500 m, so both stay hidden, while the
		// Statue at 0 m shows again. Visibility is therefore recomputed from each fix and not kept
		// from the slider step.
		assertArrayEquals(new boolean[] { false, false, true }, visibility(billboards));
		assertArrayEquals(label("Statue", "0 m"), billboards.get(2).getTexture().getBuffer());
	}

	@Test
	@Config(qualifiers = "land")
	public void aWaypointWhoseBillboardFailsToLoadLeavesTheOthersInStep() {
		deviceAt(48.8550, 2.3450);
		// Only create runs before the SDK field is replaced, so start, postCreate and resume all
		// work with the overriding SDK.
		ActivityController<GPSLocationBasedActivity> controller = Robolectric.buildActivity(GPSLocationBasedActivity.class, siteIntent(GPSLocationBasedActivity.class)).create();
		// A one-element array, because the anonymous class may capture only effectively final
		// locals yet must count calls.
		int[] calls = { 0 };
		ReflectionHelpers.setField(controller.get(), "mMobileSDK", new IUnifeyeMobileAndroid("") {
			@Override
			public IUnifeyeMobileGeometry loadImageBillboard(String name, ImageStruct image) {
				// The second billboard load returns null; all other calls load normally.
				return ++calls[0] == 2 ? null : super.loadImageBillboard(name, image);
			}
		});
		GPSLocationBasedActivity gps = controller.start().postCreate(null).resume().visible().get();
		List<IUnifeyeMobileGeometry> billboards = billboards(gps);
		gps.onDrawFrame();
		// Two billboards remain, and the one at index 1 still shows Statue's 665 m, so no label
		// slides onto a neighbour's billboard.
		assertEquals(2, billboards.size());
		assertArrayEquals(label("Statue", "665 m"), billboards.get(1).getTexture().getBuffer());
	}
}
