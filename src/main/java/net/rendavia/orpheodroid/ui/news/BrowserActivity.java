/*
 * Shows a site's news page in an embedded WebView, with the site picked by the "SiteID" extra.
 * onCreate looks the site up in the application's multi-site registry, finds the WebView and
 * starts LoadNews. LoadNews builds a language-specific page URL from the "URL" extra and checks it
 * with an HTTP request off the UI thread. It then configures and loads the WebView on the UI
 * thread. The site configuration decides rotation, what Back does once history is exhausted, and
 * whether the WebView background is transparent.
 */
package net.rendavia.orpheodroid.ui.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * JavaScript is switched on in LoadNews, and this annotation silences the lint warning about it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends Activity {

	/**
	 * Set to null in onDestroy, so callbacks that can arrive later must test it before use.
	 */
	private WebView webView;
	
	/**Context de l'activité en cours*/
	private Context mContext;
	
	/**Site sur lequel se passe l'activité*/
	private Site mSite;
	
	String orientation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.browser);

		mContext = this;
		
		/*Récupération extra intent*/
		String siteID = getIntent().getExtras().getString("SiteID");
		
		/*Récupération du site*/
		mSite = ((OrpheoApplication) getApplicationContext()).getMultiSite().getSite(siteID);
		
		webView = (WebView) this.findViewById(R.id.webView);

		// Started only after webView is found, because the task's UI runnable configures that
		// view.
		new LoadNews().execute();
	}
	
	/**
	 * Each resume hands orientation back to the system unless the site configuration disables
	 * rotation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// On obéit à la consigne de rotation
		if(!mSite.getConf().isSiteDisableRotationMenu())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Detaches the client and children and drops the reference; LoadNews's UI runnable tests for
	 * null, so a check that finishes after this loads nothing.
	 */
	public void onDestroy(){
		super.onDestroy();
		webView.removeAllViews();
		webView.setWebViewClient(null);
		webView.clearView();
		webView = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		/*Google tracker, uniquement hors debug*/
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0){
			// Runs only when FLAG_DEBUGGABLE is clear; onStop uses the same test, so start and
			// stop stay paired.
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().trackView("News");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		/*Google tracker, uniquement hors debug*/
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0){
			EasyTracker.getInstance().activityStop(this);
		}
	}

	/**
	 * Keeps every link inside this WebView by loading it here and returning true, and toggles the
	 * progress indicators of the parent activity around each page load.
	 */
	private class BrowserWebViewClient extends WebViewClient {
       @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true; 
        }
       
       @Override
	   public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Barre de chargement de page
			BrowserActivity.this.getParent().setProgressBarIndeterminateVisibility(true);
			BrowserActivity.this.getParent().setProgressBarVisibility(true);
			
		}
	   
	   @Override
	   public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Barre de chargement de page
			BrowserActivity.this.getParent().setProgressBarIndeterminateVisibility(false);
			BrowserActivity.this.getParent().setProgressBarVisibility(false);	
		}
	    
	}

	/** 
	 * Back key: navigates back in the web view history when possible
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the key while history exists keeps the activity open; otherwise the default
		// handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 
	 * Called when the Back button is pressed.
	 */
	@Override
	public void onBackPressed() {
		// History comes first; only at its start does the site configuration choose between ending
		// the app, with or without confirmation, and sending the user to the home screen.
		if(webView.canGoBack())
			webView.goBack();
		else
		{
			// Si l'app peut se tuer
			if(mSite.getConf().isSiteBackButtonKillApp())
			{	
				// On doit demander confirmation
				if(mSite.getConf().isSiteBackButtonAskConfirmation())
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button acts; Cancel falls through the switch and
							// just closes the dialog.
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								getParent().finish();
								System.exit(0);
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.Dialog_confirmQuit))
						   .setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
						   .setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener).show();
				}
				else
				{
					this.getParent().finish();
					System.exit(0);
				}
			}
			else
			{
				// Sinon on retourne à l'écran d'accueil
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
				// Launching the home screen backgrounds the app without finishing this activity.
				setIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(setIntent);
			}
		}
	}

		public class LoadNews extends AsyncTask<String, Void, Boolean>
		{
			/**
			 * Built when the task is constructed, so mContext must already be set; onCreate
			 * assigns it before calling execute.
			 */
			private ProgressDialog dialog = new ProgressDialog(mContext);
			
			@Override
			protected void onPreExecute()
			{
				dialog.setMessage(mContext.getResources().getString(R.string.Loading));
				dialog.show();
			}
			
			@Override
			protected void onPostExecute(Boolean success)
			{
				if (dialog.isShowing()) 
                    dialog.dismiss();
			}
			
			@Override
			protected Boolean doInBackground(String... args)
			{
				// The extra is a base prefix that gets a language suffix appended.
				String URL = getIntent().getExtras().getString("URL");
				String URLLang;
				String currentLanguage = getResources().getConfiguration().locale.getLanguage();
				
				// For base B, a French locale gives "Bfr.php"; English and every other language
				// give "Ben.php".
				if(currentLanguage.equals("fr")){
					URLLang = URL+"fr.php";
				}else if(currentLanguage.equals("en")){
					URLLang = URL+"en.php";
				}else {
					URLLang = URL+"en.php";
				}

				// Vérifie que la page dans la langue courante existe
				boolean available = false;
				try {
					URL urlCheck = new URL(URLLang);
					HttpURLConnection connection = (HttpURLConnection) urlCheck.openConnection();
					connection.setConnectTimeout(3000);
					connection.connect();

					// Any status other than 200 counts as unavailable, and the bare base URL is
					// loaded instead.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						available = true;
					} else {
						available = false;
					}
					connection.disconnect();

				} catch (IOException e) {
					// A network failure also falls back to the bare base URL.
					available = false;
				}

				if(available){
					URL = URLLang;
				}

				final String URLChecked = URL;

				// WebView calls must run on the UI thread, while this method runs on a worker
				// thread.
				BrowserActivity.this.runOnUiThread(new Runnable(){
					public void run() {

						// The screen may have been left during the check: onDestroy dropped the view.
						if (webView == null)
							return;

						try {
							// An OutOfMemoryError while decoding the background drawable is caught
							// so the page still loads.
							webView.setBackgroundResource(R.drawable.background_loading);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}

						webView.getSettings().setBuiltInZoomControls(true);
						webView.getSettings().setJavaScriptEnabled(true);
						webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						webView.setWebViewClient(new BrowserWebViewClient());
						webView.loadUrl(URLChecked);

						// When enabled, this replaces the loading drawable set above with
						// transparency.
						if(mSite.getConf().isSiteUseLoadingScreenAsBackgroundNews())
							webView.setBackgroundColor(Color.TRANSPARENT);
					}
				});

				// Always true; loadUrl is asynchronous, so onPostExecute can dismiss the dialog
				// before the page has rendered.
				return true;
			}
		}

}
