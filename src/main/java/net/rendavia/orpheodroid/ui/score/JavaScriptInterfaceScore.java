/*
 * Bridge that the score page's script calls for a reset. resetScores clears the stored scores,
 * reopens MenuActivity on tab index 3 for the same site, and finishes the hosting activity. The
 * context passed in must be an Activity, because it is cast to one in order to finish it.
 */
package net.rendavia.orpheodroid.ui.score;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.MenuActivity;

public class JavaScriptInterfaceScore
{
	private Context mContext;
	private Site mSite;
	private SiteScores mScores;
	
    /** Instantiate the interface and set the context */
    JavaScriptInterfaceScore(Context c, Site site, SiteScores sores)
    {
        mContext = c;
        mSite = site;
        mScores = sores;
    }
    
    /** reset Scores */
    @JavascriptInterface
    public void resetScores()
    {
    	mScores.resetScores();
    	
    	Intent intent = new Intent(mContext, MenuActivity.class);
        intent.putExtra("SiteID", mSite.getId());
        intent.putExtra("CurrentTabIndex", 3);
        // With no animation, the menu replaces the score screen without a transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mContext.startActivity(intent);
        
        // Fin de l'activité courante
        Activity currentAct = (Activity) mContext;
        currentAct.finish(); 
    }
}
