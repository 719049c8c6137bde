/*
 * Model that maps site IDs to sites and loads each site's configuration. The constructor builds a
 * single SiteRes from the SiteID string resource, load then calls load on every site's SiteConf in
 * turn before marking itself loaded, and lookups read the map by ID.
 */
package net.rendavia.orpheodroid.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.res.SiteRes;

public class MultiSite extends Model
{
	private Context mContext;

	Map<String,Site> mSites;

	public MultiSite(Context context)
	{
		//for now : only one site but structured as a multisite
		mContext = context;
		mSites = new HashMap<String,Site>();

		String siteID = mContext.getResources().getString(R.string.SiteID);
		Site site = new SiteRes(siteID, mContext);
		// The key is the site's own getId result rather than the resource string itself.
		mSites.put(site.getId(), site);
	}

	@Override
	public void load() throws Exception
	{
		// No listener event or progress update is sent here; if any conf.load throws, the
		// exception propagates with loading still true and loaded still false.
		setLoading(true);

		//load the conf of each site
		Iterator<Map.Entry<String, Site>> ite = mSites.entrySet().iterator();
		while(ite.hasNext())
		{
			Map.Entry<String, Site> entry = ite.next();
			Site site = entry.getValue();
			SiteConf conf = site.getConf();
			conf.load();
		}

		setLoading(false);
		setLoaded(true);
	}

	public Set<String> siteIDs()
	{
		// Returns the map's live key view, so later changes to the map show through it.
		return mSites.keySet();
	}

	public Site getSite(String siteID)
	{
		return mSites.get(siteID);
	}

	public SiteConf getSiteConf(String siteID)
	{
		// An unknown ID gives null rather than an exception.
		SiteConf res = null;

		Site site = getSite(siteID);

		if(site != null)
			res = site.getConf();

		return res;
	}
}
