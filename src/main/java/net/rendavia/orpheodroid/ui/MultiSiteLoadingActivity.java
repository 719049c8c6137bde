/*
 * Loading screen for the whole site collection: LoadingActivity loads the application's shared
 * collection. On success, the first site ID is opened in the download options screen and this
 * screen closes.
 */
package net.rendavia.orpheodroid.ui;

import android.content.Intent;

import net.hockeyapp.android.UpdateManager;
import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.ui.download.SiteDownloadOptionsActivity;

public class MultiSiteLoadingActivity extends LoadingActivity 
{



@Override
protected IModel createModel() 
{
    return ((OrpheoApplication)getApplicationContext()).getMultiSite();
}


@Override
public void modelDidFinishLoad()
{
    // At least one site ID must exist, since next() is called unchecked.
    String siteID=((OrpheoApplication)getApplicationContext()).getMultiSite().siteIDs().iterator().next();
    
    UpdateManager.register(this, getResources().getString(R.string.SiteHokeyAppId));
    
    ((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(siteID);

    Intent intent = new Intent(this, SiteDownloadOptionsActivity.class);
    intent.putExtra("SiteID", siteID);
    // Together with overridePendingTransition(0,0) below, the switch happens without animation.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    overridePendingTransition(0,0);    
    finish();      
}


@Override
public void modelDidFailLoadWithError() 
{
    
}






}
