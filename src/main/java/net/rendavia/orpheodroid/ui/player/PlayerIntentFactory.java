package net.rendavia.orpheodroid.ui.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.html.HTMLActivity;

/**
 * Configures and returns a fitting player activity for a given POI 
 * 
 * The video player can be chosen depending on the site configuration. 
 * 
 */
public class PlayerIntentFactory {

	private Context mContext;
	
	/**
	 * The context launches nothing itself; it names the target classes and reaches the
	 * application's site registry.
	 */
	public PlayerIntentFactory(Context context) {
		mContext = context;
	}
	
	/**
	 * Creates an intent for an activity which can show the given POI.
	 * @param poi the POI to show
	 * @return the player intent, or null if no player fits the POI
	 */
	public Intent createPlayerIntent(Poi poi) {
		Intent newPlayerIntent = null;
		
		if (poi == null) {
			return newPlayerIntent;
		}
		
		// AR is tested before the type, so an AR POI opens the AR player whatever its type.
		if (poi.isAR()) {
			// AR POI
			newPlayerIntent = new Intent(mContext, ARPlayerActivity.class);
			newPlayerIntent.putExtra("SiteID", poi.getSiteID());
			newPlayerIntent.putExtra("PoiCode", poi.getCode());
		} else if(Poi.PoiType.VIDEO.compareTo(poi.getType())==0) {
        	Site site = ((OrpheoApplication)mContext.getApplicationContext()).getMultiSite().getSite(poi.getSiteID());
        	
        	String relativePath = poi.getRelativePath();
			// This strips a leading "./", so "./media/" becomes "media/" before it is joined into
			// a path.
			if (relativePath.startsWith("./")) {
				relativePath = relativePath.substring(2);
			}
        	
        	if(site.getConf().isSiteUseDefaultAndroidPlayer()) {
        		// Default Android player
				Intent videoIntent = new Intent();
				videoIntent.setAction(android.content.Intent.ACTION_VIEW);
				videoIntent.setDataAndType(Uri.parse(site.getConf().resourceUri(poi.getFilename(), relativePath).toString()), "video/*");
				newPlayerIntent = videoIntent;
        	} else {
	        	// Custom VideoPlayer
	        	newPlayerIntent = new Intent(mContext, MoviePlayerActivity.class);
	        	newPlayerIntent.putExtra("Title", poi.getTitle());
	        	newPlayerIntent.putExtra("SiteID", poi.getSiteID());
	        	newPlayerIntent.putExtra("PoiCode", poi.getCode());
	        	// Sites with embedded data get an asset path such as "site1/media/clip.mp4"; other
	        	// sites get a resource URI.
	        	if(site.getConf().hasEmbeddedData())
	        		newPlayerIntent.putExtra("Asset", site.getId() + "/" + relativePath + poi.getFilename());
	        	else
	        		newPlayerIntent.putExtra("URL", site.getConf().resourceUri(poi.getFilename(), relativePath).toString());
        	}
        } else if (Poi.PoiType.AUDIO.compareTo(poi.getType())==0) {
        	// Audio player
			newPlayerIntent = new Intent(mContext, AudioPlayerActivity.class);
			newPlayerIntent.putExtra("SiteID", poi.getSiteID());
			newPlayerIntent.putExtra("PoiCode", poi.getCode());
        } else if (Poi.PoiType.TEXT.compareTo(poi.getType())==0) {
        	// Text display
        	newPlayerIntent = new Intent(mContext, TextPlayerActivity.class);
        	newPlayerIntent.putExtra("SiteID", poi.getSiteID());
        	newPlayerIntent.putExtra("PoiCode", poi.getCode());
        } else if(Poi.PoiType.HTML.compareTo(poi.getType())==0) {
        	// HTML display
        	newPlayerIntent = new Intent(mContext, HTMLActivity.class);
        	newPlayerIntent.putExtra("SiteID", poi.getSiteID());
        	newPlayerIntent.putExtra("PoiCode", poi.getCode());
        	// The HTML activity receives the bare filename as its URL.
        	newPlayerIntent.putExtra("URL",poi.getFilename());
        } else if(Poi.PoiType.GAME.compareTo(poi.getType())==0) {
        	Site site = ((OrpheoApplication)mContext.getApplicationContext()).getMultiSite().getSite(poi.getSiteID());
        	newPlayerIntent = new Intent(mContext, GameActivity.class);
        	newPlayerIntent.putExtra("SiteID", poi.getSiteID());
        	newPlayerIntent.putExtra("PoiCode", poi.getCode());
        	newPlayerIntent.putExtra("TabIndex",1);
        	// Unlike the video branch, this joins the unstripped relative path to the site
        	// directory string.
        	newPlayerIntent.putExtra("URL",site.getConf().getSiteDirString()+poi.getRelativePath()+poi.getFilename());
        }
        
        // The intent stays null when no branch matched the POI's type.
        return newPlayerIntent;
	}
	
}
