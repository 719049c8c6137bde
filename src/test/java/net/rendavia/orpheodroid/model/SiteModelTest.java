/*
 * Runs the site model end to end against a local data server: MultiSite finds "Fujian",
 * SiteDownloadData copies the site's files into the site directory and records a per-language
 * status, and Site.load() turns those files into POIs, maps, waypoints, bookmarks and scores.
 * setUp only starts the server and loads MultiSite, so each test that needs site data downloads it
 * first. Tests that serve another folder or a broken server restart the default SiteServer in a
 * finally block, so later tests see the sample site again.
 */
package net.rendavia.orpheodroid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.SiteServer;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.MapLink;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.SiteDownloadData;
import net.rendavia.orpheodroid.model.site.SiteDownloadOptions;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.download.NotificationHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The site model as the app joins it: MultiSite over the real resources, the download from the
 * data server, then the site's load.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteModelTest {
	/**
	 * Holds a folder served in place of the sample site, or a game file that is parsed on its own.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private Site site;

	@Before
	public void setUp() throws Exception {
		SiteServer.start();
		app = RuntimeEnvironment.getApplication();
		MultiSite multiSite = new MultiSite(app);
		multiSite.load();
		site = multiSite.getSite("Fujian");
	}

	/**
	 * partial is passed straight to SiteDownloadData, and the download test shows that partial
	 * mode leaves the videos out.
	 */
	private void download(String language, boolean partial) throws Exception {
		new SiteDownloadData(app, site.getConf(), language, partial, new NotificationHelper(app)).load();
	}

	/**
	 * Reduces POIs to their codes so that whole lists, order included, can be compared with
	 * List.of.
	 */
	private List<Integer> codes(List<Poi> pois) {
		List<Integer> codes = new ArrayList<Integer>();
		for (Poi poi : pois) {
			codes.add(poi.getCode());
		}
		return codes;
	}

	@Test
	public void downloadOptionsListTheLanguagesAndMessages() throws Exception {
		// Languages come as full names and messages as short codes, in matching order.
		SiteDownloadOptions options = new SiteDownloadOptions(site.getConf());
		options.load();
		assertEquals(List.of("English", "Français"), options.getAvailableLanguages());
		assertEquals(List.of("eng", "fra"), options.getAvailableMessages());
	}

	@Test
	public void anOrpheoFileCutPartwayIsDownloadedAgainAtTheNextOptionsLoad() throws Exception {
		site.getConf().getDataURL(); // the data server is found before its answers break off
		// Stopping the default server frees port 18080 so that the cut server can bind the same
		// address the conf already resolved.
		SiteServer.stop();
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		// Every request gets a 200 with an open-ended body holding only the start of an
		// orpheo.xml, and then the handler throws, so the client receives a truncated file
		// followed by an IOException.
		cut.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<Orpheo><VER>4".getBytes());
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		cut.start();
		try {
			// Both the download and a new options load must fail with IOException instead of
			// accepting the partial XML as complete.
			assertThrows(IOException.class, () -> download("English", false));
			assertThrows(IOException.class, () -> new SiteDownloadOptions(site.getConf()).load());
		} finally {
			cut.stop(0);
			SiteServer.start();
		}
		// With the default server back, a new options load must list both languages, which holds
		// only if the truncated copy is not reused.
		SiteDownloadOptions options = new SiteDownloadOptions(site.getConf());
		options.load();
		assertEquals(List.of("English", "Français"), options.getAvailableLanguages());
	}

	@Test
	public void downloadWritesTheFilesAndTheStatus() throws Exception {
		SiteConf conf = site.getConf();
		// A partial French download writes maps, audio, map images and the AR pattern, but not
		// videos.
		download("Français", true);
		File dir = conf.getSiteDir();
		assertTrue(new File(dir, "maps.xml").exists());
		assertTrue(new File(dir, "audio/welcome.mp3").exists());
		assertTrue(new File(dir, "maps/tag_down.png").exists());
		assertTrue("the AR marker's pattern", new File(dir, "ar/pattern.png").exists());
		assertFalse("partial mode skips videos", new File(dir, "video/intro.mp4").exists());

		// The status is kept per language, so French reads UP_TO_DATE while English still reads
		// NO_DATA.
		conf.readStatus("Français");
		assertEquals(SiteConf.DownloadStatus.UP_TO_DATE, conf.getDownloadStatus());
		conf.readStatus("English");
		assertEquals(SiteConf.DownloadStatus.NO_DATA, conf.getDownloadStatus());

		// A full English download adds the video and must leave the French entry as it was.
		download("English", false);
		assertTrue(new File(dir, "video/intro.mp4").exists());
		conf.readStatus("English");
		assertEquals(SiteConf.DownloadStatus.UP_TO_DATE, conf.getDownloadStatus());
		conf.readStatus("Français");
		assertEquals("an older entry stays", SiteConf.DownloadStatus.UP_TO_DATE, conf.getDownloadStatus());
	}

	@Test
	public void filesTheServerLacksAreNotWritten() throws Exception {
		File root = folder.newFolder();
		// The served folder holds only orpheo.xml, so every other file request finds nothing; the
		// download must still complete and write orpheo.xml alone.
		Files.copy(new File(SiteServer.SAMPLE_SITE, "orpheo.xml").toPath(), new File(root, "orpheo.xml").toPath());
		SiteServer.start(root);
		try {
			download("English", false);
		} finally {
			SiteServer.start();
		}
		File dir = site.getConf().getSiteDir();
		assertTrue(new File(dir, "orpheo.xml").exists());
		assertFalse(new File(dir, "maps.xml").exists());
		assertFalse(new File(dir, "audio/welcome.mp3").exists());
	}

	@Test
	public void loadsTheSampleSite() throws Exception {
		download("English", false);
		site.load();
		assertTrue(site.isLoaded());

		List<Poi> pois = site.getData().getPois();
		// All eight POIs load in code order, while the root list leaves out 4 and 7: POI 4 is
		// listed as POI 1's child, and POI 7 is hidden.
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), codes(pois));
		assertEquals(List.of(1, 2, 3, 5, 6, 8), codes(site.getData().getRootPois()));
		Poi welcome = site.getData().getPoi(1);
		assertEquals("Welcome", welcome.getTitle());
		assertEquals(List.of(4), codes(welcome.getChildren()));
		assertEquals(Poi.PoiType.HTML, site.getData().getPoi(4).getType());
		assertTrue(site.getData().getPoi(7).isHidden());
		assertEquals(Poi.CodeInfoType.CODEINFO_0, site.getData().getPoi(3).getCodeInfoType());
		assertEquals(Poi.CodeInfoType.CODEINFO_1, site.getData().getPoi(2).getCodeInfoType());
		assertEquals(Poi.CodeInfoType.CODEINFO_2, site.getData().getPoi(5).getCodeInfoType());
		// The next audio POI after 1 is 6, and POI 1 has no previous one.
		assertEquals(6, site.getData().getNextAudioPoi(1).getCode());
		assertNull(site.getData().getPreviousAudioPoi(1));

		// POI 6 carries AR data: a marker type, a model file, a translation of (1.5, -2) and a
		// 90-degree rotation about Y.
		ARextension ar = site.getData().getPoi(6).getARextension();
		assertEquals("tracking.xml", ar.markerType);
		assertEquals("statue.md2", ar.modelName);
		assertEquals(1.5f, ar.modelTranslation.getX(), 0);
		assertEquals(-2f, ar.modelTranslation.getY(), 0);
		assertEquals(90f, ar.modelRotation.getY(), 0);

		// Thumbnails sit next to the audio file, and their names add _listThumbnail.png or
		// _coverFlowThumbnail.png to the resource path.
		File list = new File(site.getConf().resourceFilePath(welcome) + "_listThumbnail.png");
		assertEquals("the first ID3 picture, 48x32, scaled to 64 wide", 64, BitmapFactory.decodeFile(list.getPath()).getWidth());
		assertTrue(new File(site.getConf().resourceFilePath(welcome) + "_coverFlowThumbnail.png").exists());
		assertFalse("garden.mp3 has no tag", new File(site.getConf().resourceFilePath(site.getData().getPoi(8)) + "_listThumbnail.png").exists());
	}

	@Test
	public void aSecondLoadKeepsThePoisAndAnEmptyTitleLoads() throws Exception {
		download("English", false);
		File orpheo = new File(site.getConf().getSiteDir(), "orpheo.xml");
		// Turning POI 8's title into an empty <Title/> checks that an empty element loads as "";
		// loading twice checks that a second load does not duplicate the POIs.
		Files.writeString(orpheo.toPath(), Files.readString(orpheo.toPath()).replace("<Title>Garden</Title>", "<Title/>"));
		site.load();
		site.load();
		assertTrue(site.isLoaded());
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), codes(site.getData().getPois()));
		assertEquals("", site.getData().getPoi(8).getTitle());
	}

	@Test
	public void gameTextReadInSeveralChunksIsKeptWhole() throws Exception {
		// The &amp; entities are points where a streaming parser may hand over text in pieces, and
		// the expected strings are whole, with '&' decoded.
		File file = folder.newFile("game.xml");
		Files.writeString(file.toPath(), "<game><quizz><questions><question><id>12</id><subject>Silk &amp; tea</subject>"
				+ "<suggestions><suggestion>Tang &amp; Song</suggestion></suggestions><answer>0</answer></question></questions></quizz></game>");
		// SiteGame parses the file in its constructor, and the question is then read straight from
		// public fields.
		Question question = new SiteGame(file.getPath()).quizz.questions.get(0);
		assertEquals(12, question.id);
		assertEquals("Silk & tea", question.subject);
		assertEquals(List.of("Tang & Song"), question.suggestions);
	}

	@Test
	public void loadsMapsAndWaypoints() throws Exception {
		download("English", false);
		site.load();
		List<Map> maps = site.getMaps().getAllMaps();
		// Of the two maps, only the first shows the user's position.
		assertEquals(2, maps.size());
		assertEquals("Ground floor", maps.get(0).getTitle());
		assertTrue(maps.get(0).isShowUser());
		assertFalse(maps.get(1).isShowUser());
		assertEquals(48.85, maps.get(0).getBottomLeft().getLatitude(), 1e-9);
		List<Tag> tags = maps.get(0).getTags();
		assertEquals(3, tags.size());
		// The first tag links to POI 1 at x 0.25 and has its own touch-down image, and the third
		// tag links to map 1 instead of a POI.
		assertEquals(1, ((PoiLink) tags.get(0).getLink()).getPoi());
		assertEquals(0.25f, tags.get(0).getPosition().getX(), 0);
		assertEquals("tag_down.png", tags.get(0).getTouchDownImageFilename());
		assertEquals(1, ((MapLink) tags.get(2).getLink()).getMap());

		List<Waypoint> waypoints = site.getWaypoints().getListWaypoints();
		// The second waypoint belongs to POI 5 at longitude 2.346.
		assertEquals(4, waypoints.size());
		assertEquals(5, waypoints.get(1).getPoiCode());
		assertEquals(2.346, waypoints.get(1).getPosition().getLongitude(), 1e-9);
	}

	@Test
	public void bookmarksSurviveAReload() throws Exception {
		download("English", false);
		site.load();
		// Adding 3 twice and removing 5 must leave just [3], so a duplicate add is not stored
		// twice.
		site.getBookmarks().addBookmark(3);
		site.getBookmarks().addBookmark(5);
		site.getBookmarks().addBookmark(3);
		site.getBookmarks().removeBookmark(Integer.valueOf(5));

		// invalidate() followed by load() makes the bookmarks come from storage instead of memory.
		site.invalidate();
		site.load();
		assertEquals(List.of(3), site.getBookmarks().getBookmarks());
		assertTrue(site.getBookmarks().isBookmarked(3));
	}

	@Test
	public void scoresUpdateAndReset() throws Exception {
		download("English", false);
		site.load();
		Poi quiz = site.getData().getPoi(5);
		// With nothing stored, getScores() returns null rather than an empty list.
		SiteScores scores = new SiteScores(site);
		assertNull(scores.getScores());
		// A score is keyed by game type, POI and index, so the second quizz update replaces the
		// first one while the findDiff entry is separate, which gives two entries with the quizz
		// one now "1".
		scores.updateScore("0", "quizz", quiz, 0);
		scores.updateScore("1", "quizz", quiz, 0);
		scores.updateScore("1", "findDiff", quiz, 0);

		// A new SiteScores reads what the first one stored.
		SiteScores reread = new SiteScores(site);
		assertEquals(2, reread.getScores().size());
		assertEquals("1", reread.getScores().get(0).valueScore);
		assertTrue(reread.isScoreExist("findDiff", quiz, 0));
		assertFalse(reread.isScoreExist("quizz", quiz, 1));
		// resetScores clears the stored scores, so a third SiteScores sees null again.
		reread.resetScores();
		assertNull(new SiteScores(site).getScores());
	}
}
