/*
 * Site gathers a site's configuration, data, bookmarks, waypoints and maps, each created lazily by
 * its getter from the configuration. Subclasses supply the configuration through createConf, and
 * every other part is built from it, so getConf runs first inside each getter. Loading,
 * invalidating and the loaded check all go through the getters, which creates any part that is
 * still missing.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.util.Log;

import net.rendavia.orpheodroid.model.Model;

/**
 * Represents a site with all its data
 */
public abstract class Site extends Model {
	
	private static String TAG = "Site";
	
	private String mId;
    protected Context mContext;
	
	private SiteConf mConf;
	private SiteData mData;
	private SiteBookmarks mBookmarks;
	private SiteWaypoints mWaypoints;
	private SiteMaps mMaps;
	
	/**
	 * @param id site identifier
	 * @param context
	 */
	public Site(String id, Context context){
		super();
		this.mId = id;
		this.mContext = context;
	}
	
    /**
     * Drops every cached part; the next getter call rebuilds it from a new configuration.
     */
    public void clear() {
    	this.mConf = null;
    	this.mData = null;
    	this.mBookmarks = null;
    	this.mWaypoints = null;
    	this.mMaps = null;
    }

	public String getId() {
		return mId;
	}

	public SiteConf getConf() {
    	if ( mConf == null ) {
    		mConf = createConf();
    		mConf.setLoaded(false);
    	}
		return mConf;
	}

    public SiteData getData() {
    	if ( mData == null ) {
        	mData = new SiteData(getConf());
        	mData.setLoaded(false);
    	}
		return mData;
	}

	public SiteBookmarks getBookmarks() {
    	if ( mBookmarks == null ) {
    		mBookmarks = new SiteBookmarks(getConf(), this.mContext);
    		mBookmarks.setLoaded(false);
    	}
		return mBookmarks;
	}
	
	public SiteWaypoints getWaypoints() {
    	if ( mWaypoints == null ) {
    		// Unlike conf, data and bookmarks, waypoints and maps are not marked unloaded on
    		// creation.
    		mWaypoints = new SiteWaypoints(getConf(), mContext);
    	}
		return mWaypoints;
	}

	public SiteMaps getMaps() {
    	if ( mMaps == null ) {
    		mMaps = new SiteMaps(getConf(), mContext);
    	}
		return mMaps;
	}
	
	@Override
	public boolean isLoaded() {
		// Waypoints and maps are not checked, so a site can report loaded while they are not.
		return getConf().isLoaded() && getData().isLoaded() && getBookmarks().isLoaded();
	}

	@Override
	public void load() throws Exception {
		// The configuration loads first and only when not yet loaded, while the other parts reload
		// on every call.
		setLoading(true);
		try {		
			if(!getConf().isLoaded()){			
				getConf().load();
			}
			getData().load();
			getWaypoints().load();
			getMaps().load();
			getBookmarks().load();
		} catch (Exception exception) {
			// The failure is logged and swallowed, so callers see a normal return and must check
			// isLoaded.
			Log.e(TAG, "Loading site failed", exception);
			setLoading(false);
			setLoaded(false);
			return;
		}
		setLoading(false);
		setLoaded(true);
	}

	@Override
	public void invalidate() {
		// Recursively invalidate
		getConf().invalidate();
		getData().invalidate();
		getWaypoints().invalidate();
		getMaps().invalidate();
		getBookmarks().invalidate();
		// Then invalidate itself
		setLoaded(false);
	}

	/**
	 * @return a new instance of SiteConf, according to site identifier
	 */
	protected abstract SiteConf createConf();
}
