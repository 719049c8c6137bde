/*
 * Reads a point of interest's HTML file from the site directory and shows it in a WebView with
 * JavaScript and built-in zoom turned on. onCreate resolves the site and the POI from the intent
 * extras "SiteID" and "PoiCode", then reads the file at site directory + POI relative path + the
 * "URL" extra through getDataFromHTML. onStart and onStop report the screen to analytics only when
 * the build is not debuggable, and onResume unlocks rotation unless the site configuration
 * disables it.
 */
package net.rendavia.orpheodroid.ui.html;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Activity displaying a local HTML file of a POI in a WebView
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class HTMLActivity extends Activity {

	private WebView webView;
	private Poi poi;
	/**
	 * Set in onCreate, so onResume can read the site configuration, and onStart can read the POI
	 * title for the tracked view name.
	 */
	private Site mSite;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.browser);
	
	String siteID = getIntent().getExtras().getString("SiteID");
	this.mSite=((OrpheoApplication) HTMLActivity.this.getApplicationContext()).getMultiSite().getSite(siteID);
	
	int poiCode = getIntent().getExtras().getInt("PoiCode");
	poi = mSite.getData().getPoi(poiCode);

	setTitle(poi.getTitle());
	String URL = getIntent().getExtras().getString("URL");
	
	webView = (WebView) findViewById(R.id.webView);
	webView.getSettings().setJavaScriptEnabled(true);
	webView.getSettings().setBuiltInZoomControls(true);
	String HTML;
	
	
	try {
		// The three parts are joined with no separator added, so each part must carry its own
		// slashes.
		HTML = getDataFromHTML(this.mSite.getConf().getSiteDirString()+ poi.getRelativePath() + URL);
	} catch (IOException e) {
		// A read failure does not close the screen; this fixed text is shown as the page instead.
		HTML = "ERROR DURING READING FILE";
		e.printStackTrace();
	}
	// Relative links in the loaded HTML resolve against the app's assets folder, not the site
	// directory.
	webView.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "about:blank");

	}
	
	@Override
	public void onResume(){
	  super.onResume();
		// This only unlocks rotation, so when the site disables rotation the activity keeps
		// whatever orientation it already had.
		if (!this.mSite.getConf().isSiteDisableRotationMenu()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} 
		}

	
	@Override
	protected void onStart() {
		super.onStart();
		if (( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
		{
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().trackView("HTML/"+poi.getTitle());

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
		{
			EasyTracker.getInstance().activityStop(this);
		}
	}

	
	private String getDataFromHTML(String filePath) throws IOException {
		 
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead=0;
	    // Reads in blocks until read returns -1; for example, a 2500-character file is read as
	    // 1024, 1024 and 452 characters.
	    while((numRead=reader.read(buf)) != -1){
	        fileData.append(String.valueOf(buf, 0, numRead));
	        buf = new char[1024];
	    }
	    reader.close();
	    return fileData.toString();
	}
	
}
