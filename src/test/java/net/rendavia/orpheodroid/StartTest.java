/*
 * Robolectric tests that run from launching the app to the home screen, built on AppDriver and
 * SiteServer. Each test sets the fake network state and reaches the first plain dialog of
 * SiteDownloadOptionsActivity through languageDialog. It then clicks through the dialogs and
 * follows the screens the app starts. setUp starts the server on the sample site before every
 * test, which also undoes a stopped server or another served folder left by the previous test.
 */
package net.rendavia.orpheodroid;

import static net.rendavia.orpheodroid.AppDriver.follow;
import static net.rendavia.orpheodroid.AppDriver.launch;
import static net.rendavia.orpheodroid.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.HomeAudioActivity;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadOptionsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the launcher to the home screen: the language choice, the network rules and the download.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Context app;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		SiteServer.start();
		app = RuntimeEnvironment.getApplication();
		// Gives every media data source an info of 3000 ms duration, so any file the app plays has
		// media info in the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * Sets both the Wi-Fi and the mobile entries, so each test fully decides which connection the
	 * app sees.
	 */
	private void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	static String title(AlertDialog dialog) {
		// Reads the title from the dialog's private controller field by reflection.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mTitle").toString();
	}

	static AlertDialog languageDialog() throws Exception {
		launch();
		follow(SiteDownloadOptionsActivity.class);
		// A ProgressDialog may be the latest dialog while the site list loads, so only a plain
		// AlertDialog counts; depending on the test, that is the language choice, a notice or an
		// error.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void languageChoiceOnAMobileNetworkAsksThenDownloadsAndOpensHome() throws Exception {
		network(false, true);
		AlertDialog languages = languageDialog();
		assertEquals(app.getString(R.string.DownloadOptions_ChooseLanguageTitle), title(languages));
		ListAdapter items = languages.getListView().getAdapter();
		// The sample site offers two languages, English first and French second, each with its
		// flag.
		assertEquals(2, items.getCount());
		SiteDownloadOptionsActivity.Item english = (SiteDownloadOptionsActivity.Item) items.getItem(0);
		assertEquals("English", english.text);
		assertEquals(R.drawable.flag_en, english.icon);
		assertEquals(R.drawable.flag_fr, ((SiteDownloadOptionsActivity.Item) items.getItem(1)).icon);

		// On mobile data the choice is confirmed first: the new dialog must be a different one,
		// carrying the 3G message.
		shadowOf(languages).clickOnItem(0);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(languages, ask);
		assertEquals(app.getString(R.string.Downloading_with3G), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Accepting starts the download screen, which then opens the home screen.
		follow(SiteDownloadDataActivity.class);
		follow(HomeAudioActivity.class);
		Site site = ((OrpheoApplication) app).getMultiSite().getSite("Fujian");
		// The site may still be loading when the home screen opens, so the test waits for isLoaded
		// before it checks the chosen language and the eight POIs.
		waitUntil(site::isLoaded);
		assertEquals("English", site.getConf().getLanguage());
		assertEquals(8, site.getData().getPois().size());
	}

	@Test
	public void withNoNetworkTheNoticeShowsAndTheLanguageChoiceComesBack() throws Exception {
		network(false, false);
		AlertDialog languages = languageDialog();
		// Item 1 is the second language; with no network, a notice comes instead of the download.
		shadowOf(languages).clickOnItem(1);
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.Downloading_noConnection), shadowOf(notice).getMessage().toString());
		// The neutral button dismisses the notice, and the language dialog is expected to show
		// again.
		notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(languages::isShowing);
	}

	@Test
	public void withOneLanguageAndNoNetworkOnlyTheNoticeShows() throws Exception {
		String orpheo = Files.readString(new File(SiteServer.SAMPLE_SITE, "orpheo.xml").toPath());
		// Copies the sample site description without the Route whose Label starts with "Fran",
		// which leaves a single route, and serves that copy instead.
		Files.writeString(new File(folder.getRoot(), "orpheo.xml").toPath(), orpheo.replaceAll("(?s)<Route>\\s*<Label>Fran.*?</Route>", ""));
		SiteServer.start(folder.getRoot());
		network(false, false);
		// With only one language no choice is offered, so the first plain dialog is already the
		// no-connection notice.
		AlertDialog notice = languageDialog();
		assertEquals(app.getString(R.string.Downloading_noConnection), shadowOf(notice).getMessage().toString());
	}

	@Test
	public void withTheDataServerDownTheLoadingErrorShows() throws Exception {
		// Stopped before launch, so loading the site list fails and the error dialog comes first;
		// the next test's setUp starts the server again.
		SiteServer.stop();
		AlertDialog error = languageDialog();
		assertEquals(app.getString(R.string.DialogTitle_Error), title(error));
		assertTrue(shadowOf(error).getMessage().toString().startsWith(app.getString(R.string.LoadingErrorMessage)));
	}
}
