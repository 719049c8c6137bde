/*
 * Hosts every part of one game as tabs in a TabHost, each tab running its own child activity with
 * the same site ID, POI code and game URL. A hidden tab sits at index 0, so the quiz,
 * find-differences and photo-question tabs take indexes 1 up to numberTabs. They are added in that
 * order when present. The tab to open comes from the "TabIndex" extra. JavaScriptInterface.next
 * reads mTabHost and getNumberTabs and relaunches this activity with the following index.
 */
package net.rendavia.orpheodroid.ui.game;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.ui.InvisibleActivity;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class GameActivity extends ActivityGroup {
	TabHost mTabHost;
	/**
	 * Tab to select at start. Bundle.getInt gives 0 when the extra is absent, and 0 selects the
	 * hidden tab.
	 */
	private int currentTabIndex = 1;
	/**
	 * Count of real game tabs, not counting the hidden one.
	 */
	private int numberTabs = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String siteID = getIntent().getExtras().getString("SiteID");
		currentTabIndex = getIntent().getExtras().getInt("TabIndex");
		int poiCode = getIntent().getExtras().getInt("PoiCode");
		String URL = getIntent().getExtras().getString("URL");

		try {
			// A failure here is only printed; the tabs are still built from the URL.
			Site mSite = ((OrpheoApplication) getApplicationContext())
					.getMultiSite().getSite(siteID);
			mSite.getConf().updateLanguageDisplayed();
		} catch (Exception e) {

			e.printStackTrace();
		}
		SiteGame game = new SiteGame(URL);

		setContentView(R.layout.game_tab);

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// Needs the ActivityGroup's local activity manager so that tab contents can be whole
		// activities.
		mTabHost.setup(this.getLocalActivityManager());

		// Hidden first tab, so the real game tabs start at index 1
		Intent invIntent = new Intent(this, InvisibleActivity.class);
		TabSpec invSpec = mTabHost.newTabSpec("Invisible Tab");
		invSpec.setContent(invIntent);
		invSpec.setIndicator("Invisible Tab");
		mTabHost.addTab(invSpec);
		// Index 0 can still be selected in code, but its indicator is removed from the strip.
		mTabHost.getTabWidget().getChildAt(0).setVisibility(android.view.View.GONE);

		// Example: a game with a quiz and a photo question but no find-differences part puts the
		// quiz at 1 and the question at 2, with numberTabs 2.
		if (game.quizz != null) {
			String title = "Quiz";
			Intent intent = new Intent(this, QuizzActivity.class);
			intent.putExtra("URL", URL);
			intent.putExtra("SiteID", siteID);
			intent.putExtra("PoiCode", poiCode);
			TabSpec tabSpec = mTabHost.newTabSpec("Quiz");
			tabSpec.setContent(intent);
			tabSpec.setIndicator(title);
			mTabHost.addTab(tabSpec);
			numberTabs += 1;
		}
		if (game.findDiff != null) {
			String title = "Diff\u00e9rences";
			Intent intent = new Intent(this, FindDiffActivity.class);
			intent.putExtra("URL", URL);
			intent.putExtra("SiteID", siteID);
			intent.putExtra("PoiCode", poiCode);
			TabSpec tabSpec = mTabHost.newTabSpec("FindDiff");
			tabSpec.setContent(intent);
			tabSpec.setIndicator(title);
			mTabHost.addTab(tabSpec);
			numberTabs += 1;
		}
		if (game.questionPhoto != null) {
			String title = "Question";
			Intent intent = new Intent(this, QuestionPhotoActivity.class);
			intent.putExtra("URL", URL);
			intent.putExtra("SiteID", siteID);
			intent.putExtra("PoiCode", poiCode);
			TabSpec tabSpec = mTabHost.newTabSpec("QuestionPhoto");
			tabSpec.setContent(intent);
			tabSpec.setIndicator(title);
			mTabHost.addTab(tabSpec);
			numberTabs += 1;
		}
		
		mTabHost.setCurrentTab(currentTabIndex);
		mTabHost.getTabWidget().setStripEnabled(true);
	}

	public int getNumberTabs() {
		return numberTabs;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the tab saved under the same "TabIndex" key that the launch intent uses.
		mTabHost.setCurrentTab(savedInstanceState.getInt("TabIndex"));
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("TabIndex", mTabHost.getCurrentTab());
		super.onSaveInstanceState(savedInstanceState);
	}
}
