/*
 * Shows a bundled HTML page in a WebView: the browser layout is set, then the page whose asset
 * path comes from a string resource is loaded, so each localized value of that resource can point
 * to its own file.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import net.rendavia.orpheodroid.R;

/**
 * The help page of the home audio screen: the asset page named by the Home_htmlFile string.
 */
public class HomeAudioHTMLActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/" + getResources().getString(R.string.Home_htmlFile));
	}
}
