/*
 * Checks SiteConf for the "Fujian" site against a local data server: how the data URL is chosen,
 * how the stored download status is read back, and where an embedded POI's file is looked up.
 * setUp builds and loads the conf through MultiSite before every test, and tearDown restarts
 * SiteServer with no arguments, so a test that served a temporary folder does not leave that
 * folder being served for the next test.
 */
package net.rendavia.orpheodroid.model;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import net.rendavia.orpheodroid.SiteServer;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.res.SiteResConf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteConfTest {
	/**
	 * Each test gets a fresh directory that it can serve in place of the sample site, and the
	 * directory is removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SiteConf conf;

	@Before
	public void setUp() throws Exception {
		// The conf is built through MultiSite and loaded before any test reads its values.
		conf = new MultiSite(RuntimeEnvironment.getApplication()).getSiteConf("Fujian");
		conf.load();
	}

	@After
	public void tearDown() throws Exception {
		SiteServer.start();
	}

	@Test
	public void dataURLWithoutConfigIsTheServerThatHasTheOrpheoFile() throws Exception {
		// setUp does not start the server, so this test starts it before asking for the data URL.
		SiteServer.start();
		assertEquals("http://127.0.0.1:18080/", conf.getDataURL());
	}

	@Test
	public void dataURLWithAConfigNamingNoServingAddressIsDropped() throws Exception {
		File root = folder.getRoot();
		// The root serves its own orpheo.xml and a config.xml whose only address has no orpheo.xml
		// yet, and with that setup the data URL is expected to be empty.
		Files.writeString(new File(root, "orpheo.xml").toPath(), "<Orpheo/>");
		Files.writeString(new File(root, "config.xml").toPath(),
				"<config><dataServerAddresses><addresse>http://127.0.0.1:18080/missing/</addresse></dataServerAddresses></config>");
		SiteServer.start(root);
		assertEquals("", conf.getDataURL());

		// Once that address has an orpheo.xml, the data URL is asked for again and is now expected
		// to be the server root.
		new File(root, "missing").mkdir();
		Files.writeString(new File(root, "missing/orpheo.xml").toPath(), "<Orpheo/>");
		assertEquals("http://127.0.0.1:18080/", conf.getDataURL());
	}

	@Test
	public void statusOfAnotherVersionReadsAsNoData() throws Exception {
		conf.setLanguage("English");
		conf.setDownloadStatus(SiteConf.DownloadStatus.UP_TO_DATE);
		// The status is stored with the conf's language and 42 as the total header size, and
		// reading it back for "English" restores both values.
		conf.writeStatus(42);
		conf.readStatus("English");
		assertEquals(SiteConf.DownloadStatus.UP_TO_DATE, conf.getDownloadStatus());
		assertEquals(42, conf.getTotalSizeSiteHeader());

		File status = new File(conf.getSiteDir(), SiteConf.STATUS_FILENAME);
		// Changing version="1" to version="2" in the written file makes the status belong to
		// another format version, so reading it must reset the status to NO_DATA and the language
		// to null instead of keeping the old values.
		Files.writeString(status.toPath(), Files.readString(status.toPath()).replace("version=\"1\"", "version=\"2\""));
		conf.readStatus("English");
		assertEquals(SiteConf.DownloadStatus.NO_DATA, conf.getDownloadStatus());
		assertEquals(null, conf.getLanguage());
	}

	@Test
	public void anEmbeddedPoiMissingLocallyIsReadFromTheAssets() throws Exception {
		// An anonymous subclass sets hasEmbeddedData after the normal load, so the conf reports
		// embedded data without any change to the site's files.
		SiteConf embedded = new SiteResConf(RuntimeEnvironment.getApplication()) {
			@Override
			public void load() throws Exception {
				super.load();
				hasEmbeddedData = true;
			}
		};
		embedded.load();
		AudioPoi poi = new AudioPoi("Fujian", 1, "Welcome", null, "welcome.mp3", "audio/", true, false, -1, -1, -1, -1, null);
		assertEquals("file:///android_asset/Fujian/audio/welcome.mp3", embedded.resourceFilePath(poi));
	}
}
