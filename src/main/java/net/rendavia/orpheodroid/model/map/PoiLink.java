package net.rendavia.orpheodroid.model.map;

/**
 * Tag link whose target is a POI, named by its code.
 */
public class PoiLink extends TagLink {
	private int mPoi;

	public PoiLink(int poi) {
		mPoi = poi;
	}
	public int getPoi() {
		return mPoi;
	}

}
