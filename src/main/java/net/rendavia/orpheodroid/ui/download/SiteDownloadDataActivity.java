/*
 * Downloads a site's data through the LoadingActivity model flow and then opens the site.
 * createModel reads the SiteID, Language and PartialMode extras and builds a SiteDownloadData that
 * reports to a notification helper. onPreExecute sets up a non-cancelable horizontal progress
 * dialog and opens the notification. On success the progress is hidden, the notification
 * completed, the site's home or menu screen started and this activity finished; on failure only
 * the notification is completed.
 */
package net.rendavia.orpheodroid.ui.download;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteDownloadData;
import net.rendavia.orpheodroid.ui.HomeAudioActivity;
import net.rendavia.orpheodroid.ui.HomeVideoActivity;
import net.rendavia.orpheodroid.ui.LoadingActivity;
import net.rendavia.orpheodroid.ui.MenuActivity;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class SiteDownloadDataActivity extends LoadingActivity
{
	
	private String mSiteID;
	NotificationHelper mNotificationHelper;

	@Override
	protected IModel createModel() 
	{ 
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		mSiteID = bundle.getString("SiteID");
		String language = bundle.getString("Language");
		boolean partialDownload = bundle.getBoolean("PartialMode");
		
		Site site = ((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(mSiteID);

		// Created here because onPreExecute and both completion callbacks call it, so createModel
		// must run before any of them.
		mNotificationHelper = new NotificationHelper(this);

		return new SiteDownloadData(this, site.getConf(), language, partialDownload, mNotificationHelper);
	}
	
	@Override
	public void modelDidFinishLoad()
	{
		setProgressBarIndeterminateVisibility(false);
		setProgressBarVisibility(false);
		mNotificationHelper.completed();

		Site mSite = ((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(mSiteID);
		
		// Routing: with neither home flag the menu opens; video takes precedence when both flags
		// are set; otherwise the audio home opens.
		if(!mSite.getConf().isSiteHomeVideo() && !mSite.getConf().isSiteHomeAudio()){
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("SiteID", mSiteID);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Passing 0, 0 removes the transition animation to match FLAG_ACTIVITY_NO_ANIMATION.
			overridePendingTransition(0, 0);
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
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		// Finishing removes the download screen, so Back from the next screen does not return to
		// it.
		finish();
	}

	@Override
	public void modelDidFailLoadWithError() 
	{
		mNotificationHelper.completed();
	}

	@Override
	public void onPreExecute(ProgressDialog dialog)
	{
		dialog.setMessage(getResources().getString(R.string.Downloading));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);

		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);

		mNotificationHelper.createNotification();
	}

}
