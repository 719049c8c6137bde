/*
 * A Site whose configuration comes from app resources: createConf returns a SiteResConf built on
 * the inherited context.
 */
package net.rendavia.orpheodroid.model.site.res;

import android.content.Context;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;

public class SiteRes extends Site {

	public SiteRes(String siteID, Context context) {
		super(siteID, context);
	}
	
	
	@Override
	protected SiteConf createConf() {
		return new SiteResConf(mContext);
	}
	
}
