/*
 * Drives the game and score screens of the downloaded sample site under Robolectric. A
 * GameActivity opened for the game POI hosts one child activity per game kind in its tabs; each
 * tab shows HTML in a WebView whose MyGame bridge stores scores, and ScoreActivity builds a page
 * from the stored scores, with a MyScore bridge that clears them. The helpers reach into the
 * shadowed WebView for the last HTML it loaded and for its registered bridge object, so tests can
 * call the bridge methods the way the page script would. Scores stored in one step are seen by
 * activities opened later, which is how a reopened game or the scores page shows earlier answers.
 */
package net.rendavia.orpheodroid.ui;

import static net.rendavia.orpheodroid.AppDriver.downloadedSite;
import static net.rendavia.orpheodroid.AppDriver.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TabHost;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.game.FindDiffActivity;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.game.JavaScriptInterface;
import net.rendavia.orpheodroid.ui.game.QuestionPhotoActivity;
import net.rendavia.orpheodroid.ui.game.QuizzActivity;
import net.rendavia.orpheodroid.ui.game.QuizzActivityForLouvigne;
import net.rendavia.orpheodroid.ui.player.PlayerIntentFactory;
import net.rendavia.orpheodroid.ui.score.JavaScriptInterfaceScore;
import net.rendavia.orpheodroid.ui.score.ScoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GamesAndScoresTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Site site;

	@Before
	public void setUp() throws Exception {
		site = downloadedSite();
	}

	/** Opens the sample game POI (code 5) as the map and list do. */
	private GameActivity openGame() {
		Intent intent = new PlayerIntentFactory(app).createPlayerIntent(site.getData().getPoi(5));
		// setup() runs create, start and resume, so the tabs and the current tab's activity exist
		// when this returns.
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	private static Activity tab(GameActivity game) {
		// Tab contents are child activities of the LocalActivityManager, and the current one
		// belongs to the selected tab.
		return game.getLocalActivityManager().getCurrentActivity();
	}

	private static WebView webView(Activity activity) {
		// Game tabs put the WebView as the first child of the content view, while the score screen
		// has it inside a layout under score_webview, and the instanceof check picks the right
		// lookup.
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return content instanceof WebView ? (WebView) content : (WebView) activity.findViewById(R.id.score_webview);
	}

	private static String page(Activity activity) {
		// Pages are loaded with loadDataWithBaseURL, so the last such call holds the page's HTML.
		return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
	}

	private static JavaScriptInterface myGame(Activity activity) {
		// The bridge is found under "MyGame", the name the page script calls.
		return (JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("MyGame");
	}

	/** What validate(type) does with the checked boxes: one score per question. */
	private static void validate(JavaScriptInterface myGame, String type, int... checked) {
		// checked must hold one box per question; each question gets "1" when its box matches
		// getAnswer and "0" otherwise.
		for (int i = 0; i < myGame.getNumberQuestions(type); i++) {
			myGame.updateScore(type, checked[i] == myGame.getAnswer(type, i) ? "1" : "0", i);
		}
	}

	/** The page's base is the app's assets: every file it links must be there. */
	private void assertLinkedAssetsExist(String html) throws Exception {
		// Every src or href value is opened from the assets, so a missing file throws and fails
		// the test, and requiring at least two links keeps the check from passing on a page where
		// nothing matched.
		Matcher link = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(html);
		int links = 0;
		while (link.find()) {
			app.getAssets().open(link.group(1)).close();
			links++;
		}
		assertTrue(links >= 2);
	}

	@Test
	public void theGamePoiOpensOneTabPerGameKindAndTheQuizListsItsQuestions() throws Exception {
		GameActivity game = openGame();
		TabHost tabHost = (TabHost) game.findViewById(R.id.tabhost);
		// There are four tabs, the first of them hidden, and the quiz on tab 1 is selected when
		// the game opens.
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		assertEquals(View.GONE, tabHost.getTabWidget().getChildTabViewAt(0).getVisibility());
		assertEquals(1, tabHost.getCurrentTab());
		Activity quiz = tab(game);
		assertTrue(quiz instanceof QuizzActivity);
		assertEquals(game, quiz.getParent());

		String html = page(quiz);
		// The base URL is the assets root, which is why the linked files are checked in the
		// assets.
		assertEquals("file:///android_asset/", shadowOf(webView(quiz)).getLastLoadDataWithBaseURL().baseUrl);
		// The page must hold both questions with their answers, the checkbox handler with its ids,
		// and the init and validate calls.
		for (String text : new String[] { "In which year did the museum open?", "1850", "1892", "1931",
				"Which province did the first collection come from?", "Fujian", "Yunnan", "Sichuan",
				"performCheckbox('01', '02','quizz',0,0)", "validate('quizz')", "init('quizz')", "Answer the questions" }) {
			assertTrue(text, html.contains(text));
		}
		assertLinkedAssetsExist(html);
	}

	@Test
	public void answersScoredThroughMyGameAddUpAndCloseTheQuizWhenItIsReopened() throws Exception {
		JavaScriptInterface myGame = myGame(tab(openGame()));
		// Before any answer, the score reads 0 out of the 2 questions.
		assertEquals("0/2", myGame.getScore("quizz"));
		// Checking boxes 1 and 2 gives 1/2, so exactly one of these matches its answer.
		validate(myGame, "quizz", 1, 2);
		assertEquals("1/2", myGame.getScore("quizz"));

		// Opening the game again reads the stored scores: the quiz shows as finished, with shaded
		// blocks, disabled boxes and no validate call.
		String html = page(tab(openGame()));
		assertTrue(html.contains("Game finished"));
		assertTrue(html.contains("class=\"bloc_shade\" id=\"1\""));
		assertTrue(html.contains("disabled name=\"group\" id=\"12\""));
		assertFalse(html.contains("validate('quizz')"));
	}

	@Test
	public void theDifferencesAndPhotoTabsShowTheirPictureAndQuestion() throws Exception {
		GameActivity game = openGame();
		TabHost tabHost = (TabHost) game.findViewById(R.id.tabhost);
		// Tab 2 holds the find-differences game and tab 3 the photo question.
		tabHost.setCurrentTab(2);
		assertTrue(tab(game) instanceof FindDiffActivity);
		String diff = page(tab(game));
		assertTrue(diff.contains("src=\"images/diff1.png\""));
		assertTrue(diff.contains("Find the difference between the two vases."));
		assertTrue(diff.contains("validate('findDiff')"));
		// The previous/next block is written into this page hidden.
		assertTrue(diff.contains("<div id =\"previous_next\" style=\"display:none\">"));
		assertLinkedAssetsExist(diff);

		tabHost.setCurrentTab(3);
		assertTrue(tab(game) instanceof QuestionPhotoActivity);
		String photo = page(tab(game));
		assertTrue(photo.contains("src=\"images/photo1.png\""));
		assertTrue(photo.contains("What does this photo show?"));
		assertTrue(photo.contains("init('questionPhoto')"));
		assertLinkedAssetsExist(photo);
	}

	@Test
	public void nextOpensTheFollowingGameAndQuitOrTheLastNextClosesTheGame() {
		GameActivity game = openGame();
		Activity quiz = tab(game);
		// next() on the quiz starts a new GameActivity on the following game and finishes the quiz
		// tab's activity.
		myGame(quiz).next();
		GameActivity second = follow(GameActivity.class);
		assertTrue(quiz.isFinishing());
		assertTrue(tab(second) instanceof FindDiffActivity);

		// previous() from that second game finishes it.
		myGame(tab(second)).previous();
		assertTrue(second.isFinishing());

		((TabHost) game.findViewById(R.id.tabhost)).setCurrentTab(3);
		// From the last tab, next() finishes the game and starts no further activity.
		myGame(tab(game)).next();
		assertTrue(game.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theLouvigneQuizAnswersEachBoxAtOnce() {
		// The Louvigne quiz is started directly, with site id, POI code and the URL of game.xml in
		// the site directory, and without a GameActivity around it.
		Intent intent = new Intent(app, QuizzActivityForLouvigne.class).putExtra("SiteID", "Fujian").putExtra("PoiCode", 5)
				.putExtra("URL", site.getConf().getSiteDirString() + "game/game.xml");
		Activity louvigne = Robolectric.buildActivity(QuizzActivityForLouvigne.class, intent).setup().get();
		String html = page(louvigne);
		assertTrue(html.contains("Which province did the first collection come from?"));
		// Each box calls answerDirectlyLouvigne on click and each question has its own answer
		// message, so the page has no validate call.
		assertTrue(html.contains("onClick=\"javascript:answerDirectlyLouvigne('1','2');\""));
		assertTrue(html.contains("<div id=\"answerMessage_1\""));
		assertFalse(html.contains("validate("));
	}

	@Test
	public void theScoresPageSumsEachFullyAnsweredGameKindPerMap() {
		GameActivity game = openGame();
		// The quiz scores 1 of 2 and the differences game scores 1 from its single question.
		validate(myGame(tab(game)), "quizz", 1, 2);
		TabHost tabHost = (TabHost) game.findViewById(R.id.tabhost);
		tabHost.setCurrentTab(2);
		validate(myGame(tab(game)), "findDiff", 2);

		String html = page(Robolectric.buildActivity(ScoreActivity.class,
				new Intent(app, ScoreActivity.class).putExtra("SiteID", "Fujian")).setup().get());
		assertTrue(html.contains("<div class=\"zone\">Ground floor</div><div class=\"line_score\"><div class=\"poi_title\">Quiz</div>"
				+ "<div class=\"poi_score\">1 + 1 + X = <b>2</b></div>"));
		assertFalse(html.contains("First floor"));
		assertTrue(html.contains("setScore('2','4')"));
		assertTrue(html.contains("onclick=\"resetScores();\""));
	}

	@Test
	public void theScoresPageShowsMapAndPoiTitlesAsText() {
		// Markup written straight into the title fields must reach the page escaped, so the titles
		// render as text.
		ReflectionHelpers.setField(site.getMaps().getAllMaps().get(0), "mTitle", "Ground <b>floor</b>");
		ReflectionHelpers.setField(site.getData().getPoi(5), "mTitle", "Quiz <i>one</i>");
		String html = page(Robolectric.buildActivity(ScoreActivity.class,
				new Intent(app, ScoreActivity.class).putExtra("SiteID", "Fujian")).setup().get());
		assertTrue(html.contains("<div class=\"zone\">Ground &lt;b&gt;floor&lt;/b&gt;</div><div class=\"line_score\">"
				+ "<div class=\"poi_title\">Quiz &lt;i&gt;one&lt;/i&gt;</div>"));
	}

	@Test
	public void theResetButtonEmptiesTheScoresAndReopensTheMenuOnTheScoresTab() {
		// Boxes 1 and 0 are both right (1 and 2 scored only 1), so the quiz alone makes the 2
		// shown against 4.
		validate(myGame(tab(openGame())), "quizz", 1, 0);
		ReflectionHelpers.setField(site.getConf(), "isSiteHideResetButton", true);
		ScoreActivity scores = Robolectric.buildActivity(ScoreActivity.class,
				new Intent(app, ScoreActivity.class).putExtra("SiteID", "Fujian")).setup().get();
		assertTrue(page(scores).contains("setScore('2','4')"));
		View reset = scores.findViewById(R.id.score_resetButton);
		assertEquals(View.VISIBLE, reset.getVisibility());
		// The click only asks the page to run resetScores(); the clearing itself happens when the
		// script calls MyScore.resetScores, which the test does next by hand.
		reset.performClick();
		assertEquals("javascript:resetScores();", shadowOf(webView(scores)).getLastLoadedUrl());

		((JavaScriptInterfaceScore) shadowOf(webView(scores)).getJavascriptInterface("MyScore")).resetScores();
		// After the reset, the scores screen finishes and the menu opens on tab 3, whose
		// ScoreActivity now shows 0.
		MenuActivity menu = follow(MenuActivity.class);
		assertTrue(scores.isFinishing());
		assertEquals(3, menu.getCurrentTab());
		Activity scoreTab = menu.getLocalActivityManager().getCurrentActivity();
		assertTrue(scoreTab instanceof ScoreActivity);
		assertTrue(page(scoreTab).contains("setScore('0','4')"));
	}

	@Test
	public void everyBridgeMethodThatTheScriptCallsIsOpenToIt() throws Exception {
		String script;
		try (InputStream in = app.getAssets().open("html/functions.js")) {
			script = new String(in.readAllBytes(), "UTF-8");
		}
		// WebView exposes to script only the methods marked @JavascriptInterface, so every
		// MyGame.x( or MyScore.x( call in the script must find such a public method on the
		// matching bridge class.
		Matcher call = Pattern.compile("(MyGame|MyScore)\\.(\\w+)\\(").matcher(script);
		int calls = 0;
		while (call.find()) {
			Class<?> bridge = call.group(1).equals("MyGame") ? JavaScriptInterface.class : JavaScriptInterfaceScore.class;
			boolean open = false;
			for (Method method : bridge.getMethods()) {
				open |= method.getName().equals(call.group(2)) && method.isAnnotationPresent(JavascriptInterface.class);
			}
			assertTrue(call.group(), open);
			calls++;
		}
		// More than ten calls must be found, which shows the pattern really matched the script.
		assertTrue(calls > 10);
	}
}
