/*
 * Loading screen for one site, chosen by the "SiteID" extra: the site from the application's
 * collection is handed to LoadingActivity, and the caller gets RESULT_OK on success or
 * RESULT_CANCELED on failure.
 */
package net.rendavia.orpheodroid.ui;

import android.content.Intent;

import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.site.Site;

public class SiteLoadingActivity extends LoadingActivity 
{


@Override
protected IModel createModel() 
{
    Intent intent = getIntent();
    String siteID=intent.getExtras().getString("SiteID");
    
    Site site=((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(siteID);
    
    return site;
}


@Override
public void modelDidFinishLoad()
{
    setResult(RESULT_OK);
    finish();
}


@Override
public void modelDidFailLoadWithError() 
{
    setResult(RESULT_CANCELED);
    finish();
}






}
