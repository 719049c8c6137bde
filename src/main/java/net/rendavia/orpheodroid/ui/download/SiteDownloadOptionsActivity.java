/*
 * Lets the user pick a language for a site and then either downloads its data or opens it.
 * createModel builds SiteDownloadOptions from the site's config; modelDidFinishLoad turns its
 * parallel language and message lists into a flag-iconed dialog, or picks the only language
 * directly. loadNextActivity writes the choice into SiteConf and then, for sites without embedded
 * data, reads the download status: a site that is not up to date is downloaded at once on Wi-Fi,
 * after confirmation on mobile data, or the language dialog comes back after a no-connection
 * notice. Up-to-date sites open their home or menu screen, and sites with embedded data go to the
 * menu. onClick serves both dialogs by comparing which dialog fired.
 */
package net.rendavia.orpheodroid.ui.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.SiteDownloadOptions;
import net.rendavia.orpheodroid.ui.HomeAudioActivity;
import net.rendavia.orpheodroid.ui.HomeVideoActivity;
import net.rendavia.orpheodroid.ui.LoadingActivity;
import net.rendavia.orpheodroid.ui.MenuActivity;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class SiteDownloadOptionsActivity extends LoadingActivity implements DialogInterface.OnClickListener
{
	private AlertDialog mLanguageDialog;
	private AlertDialog mDownloadModeDialog;
	private boolean mPartialDownload;
	private String mSiteID;
	private Site mSite;
	private String mLanguage;
	private String mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected IModel createModel()
	{
		Intent intent = getIntent();
		mSiteID = intent.getExtras().getString("SiteID");

		((OrpheoApplication)getApplicationContext()).getMultiSite();
		mSite = ((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(mSiteID);

		return new SiteDownloadOptions(mSite.getConf());
	}

	@Override
	public void modelDidFinishLoad()
	{
		SiteDownloadOptions model = (SiteDownloadOptions)getModel();

		if(model != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.DownloadOptions_ChooseLanguageTitle);

			
			List<String> languages = model.getAvailableLanguages();
			List<String> messages = model.getAvailableMessages();

			// items, languages and messages share indexes, so messages needs at least as many
			// entries as languages.
			Item[] items = new Item[languages.size()];
			// With one language there is nothing to choose: it is applied straight away, and the
			// dialog built below is not shown.
			if(languages.size() == 1){
				mLanguage = languages.get(0);
				mMessage = messages.get(0);
				loadNextActivity();
			}
			else{
				CrashManager.register(this, getResources().getString(R.string.SiteHokeyAppId));
			}
			for (int i = 0; i < languages.size(); i++)
			{
				Integer icon = R.drawable.flag_unknown;
				
				// The flag is picked from the lowercased message text by substring, first match
				// wins, and unmatched messages keep flag_unknown; for example "Deutsch" contains
				// "deu" and gets flag_de.
				if(messages.get(i).toLowerCase().contains("fre") || messages.get(i).toLowerCase().contains("fra")){
					icon = R.drawable.flag_fr;
				}
				else if(messages.get(i).toLowerCase().contains("deu") || messages.get(i).toLowerCase().contains("all") || messages.get(i).toLowerCase().contains("ger")){
					icon = R.drawable.flag_de;
				}
				else if(messages.get(i).toLowerCase().contains("eng") || messages.get(i).toLowerCase().contains("ang")){
					icon = R.drawable.flag_en;
				}
				else if(messages.get(i).toLowerCase().contains("ned") || messages.get(i).toLowerCase().contains("dut")){
					icon = R.drawable.flag_nl;
				}
				else if(messages.get(i).toLowerCase().contains("spa") || messages.get(i).toLowerCase().contains("esp")){
					icon = R.drawable.flag_es;
				}
				else if(messages.get(i).toLowerCase().contains("ita")){
					icon = R.drawable.flag_it;
				}
				else if(messages.get(i).toLowerCase().contains("chi")){
					icon = R.drawable.flag_ch;
				}
				else if(messages.get(i).toLowerCase().contains("enf")){
					icon = R.drawable.flag_enfants_fr;
				}
				
				items[i] = new Item(languages.get(i), icon);
			}
			
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setBackgroundResource(R.drawable.list_selector);
            
			ListAdapter adapter = new ArrayAdapter<Item>(this,
					android.R.layout.select_dialog_item, android.R.id.text1, items)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					//Use super class to create the View
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView)v.findViewById(android.R.id.text1);
					tv.setSingleLine(false);
					// Several lines are allowed and ellipsizing is turned off, so long language
					// labels wrap instead of being cut.
					tv.setMaxLines(20);
					tv.setEllipsize(null);
					
					// Calculate the size of the text (static value for all text)
					tv.setTextSize(20);
					
					tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
					
					// Converts 5 dp to pixels with rounding; at density 2.0 this is (int)(10 +
					// 0.5) = 10 px.
					int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(dp5);
					
					return v;
				}
			};

			builder.setAdapter(adapter, this);
			// Not cancelable, so the dialog is left only by picking a language.
			builder.setCancelable(false);

			mLanguageDialog = builder.create();

			Site site = ((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(mSiteID);

			if(!site.getConf().hasEmbeddedData())
			{
				// The download-mode choice is offered only in debuggable builds and only for sites
				// without embedded data.
				if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				{
					AlertDialog.Builder downloadModeBuilder = new AlertDialog.Builder(this);
					downloadModeBuilder.setTitle(R.string.DownloadOptions_DownloadModeTitle);
					
					CharSequence downloadModes[] = {getResources().getString(R.string.DownloadOptions_FullDownloadModeTitle), getResources().getString(R.string.DownloadOptions_MinDownloadModeTitle)};

					downloadModeBuilder.setItems(downloadModes, this);
					downloadModeBuilder.setCancelable(true);

					mDownloadModeDialog = downloadModeBuilder.create();
				}
			}
			// A single language has already moved on above; the dialog shows only when there is a
			// choice (or when the no-connection notice brings it back).
			if(languages.size() != 1)
				mLanguageDialog.show();
		}
	}

	@Override
	public void modelDidFailLoadWithError() {}

	public void onClick(DialogInterface dialog, int which) 
	{
		// Both dialogs use this activity as listener, so the instance tells them apart; which is
		// the index of the row tapped.
		if(dialog == mLanguageDialog)
		{
			mSite = ((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(mSiteID);
			
			SiteDownloadOptions model = (SiteDownloadOptions)getModel();
			List<String> languages = model.getAvailableLanguages();
			List<String> messages = model.getAvailableMessages();
			// Rows were built in model order, so which indexes both lists directly.
			mLanguage = languages.get(which);
			mMessage = messages.get(which);

			loadNextActivity();

		}
		else if(dialog == mDownloadModeDialog)
		{
			// Index 1 is the second entry, the minimal download mode, which maps to a partial
			// download.
			mPartialDownload = (which == 1);

			Intent intent = new Intent(getApplicationContext(), SiteDownloadDataActivity.class);
			intent.putExtra("SiteID", mSiteID);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("PartialMode", mPartialDownload);
			startActivity(intent);

			finish();
		}
	}

	private void loadNextActivity()
	{
		// Language and message are stored in SiteConf first, because the status read below depends
		// on the language.
		mSite.getConf().setLanguage(mLanguage);
		mSite.getConf().setMessage(mMessage);
		mSite.getConf().updateLanguageDisplayed();
		

		if(!mSite.getConf().hasEmbeddedData())
		{
			// Loads the download status for the chosen language, which decides below between
			// downloading and opening the site.
			mSite.getConf().readStatus(mLanguage);

			if(mSite.getConf().getDownloadStatus() != SiteConf.DownloadStatus.UP_TO_DATE)
			{	

				// Wi-Fi is tested first and starts a full download with no prompt.
				if(isWifiConnected(this))
				{
					Intent intent = new Intent(getApplicationContext(), SiteDownloadDataActivity.class);
					intent.putExtra("SiteID", mSiteID);
					intent.putExtra("Language", mLanguage);
					intent.putExtra("PartialMode", false);
					
					startActivity(intent);
					finish();
				}
				else if(is3GConnected(this)){

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button starts the download; Cancel just closes the
							// prompt and leaves this activity open.
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(getApplicationContext(), SiteDownloadDataActivity.class);
								intent.putExtra("SiteID", mSiteID);
								intent.putExtra("Language", mLanguage);
								intent.putExtra("PartialMode", false);
								
								startActivity(intent);
								finish();
								break;

							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.Downloading_with3G)).setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
					.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener).show();

				}
				else {

					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
					alertbox.setMessage(getResources().getString(R.string.Downloading_noConnection));
					alertbox.setNeutralButton(getResources().getString(R.string.Dialog_Ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Dismissing the no-connection notice brings the language dialog back
							// so the user can try again.
							mLanguageDialog.show();
						}
					});
					alertbox.show();
				}
			}
			else
			{
				
				// Same routing as after a download: menu when neither home flag is set, video home
				// if that flag is set, otherwise audio home.
				if(!mSite.getConf().isSiteHomeVideo() && !mSite.getConf().isSiteHomeAudio()){
					Intent intent = new Intent(this, MenuActivity.class);
					intent.putExtra("SiteID", mSiteID);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
				else{
					Intent intent;
					if(mSite.getConf().isSiteHomeVideo()){
						intent = new Intent(getApplicationContext(), HomeVideoActivity.class);
					}
					else{
						intent = new Intent(getApplicationContext(), HomeAudioActivity.class);
					}
					intent.putExtra("SiteID", mSiteID);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
				
			}
		}
		else
		{

			// Sites with embedded data skip the status check and download and always open the
			// menu, whatever their home flags.
			Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
			intent.putExtra("SiteID", mSiteID);					
			startActivity(intent);

			finish();
		}
	}

	private static boolean isWifiConnected(Context aContext) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = null;

		if(connectivityManager != null) 
		{    
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}

		// Reports false when there is no connectivity service or no Wi-Fi network info.
		return (networkInfo == null) ? false : networkInfo.isConnected();
	}

	private static boolean is3GConnected(Context aContext) 
	{
		boolean isConnected = false;

		ConnectivityManager connectivityManager = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = null;

		if(connectivityManager != null) 
		{
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}

		// Same rule for the mobile network: no service or no info means not connected.
		return (networkInfo != null) ? networkInfo.isConnected() : isConnected;
	}

	public static class Item
	{
		public final String text;
		public final int icon;
		public Item(String text, int icon) {
			this.text = text;
			this.icon = icon;
		}
		@Override
		public String toString() {
			// ArrayAdapter shows each row's toString, so the row text is the language string.
			return text;
		}
	}
}
