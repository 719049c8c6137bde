/*
 * Holds the target POI's code, set once; getPoi returns that code, not a POI object.
 */
package net.rendavia.orpheodroid.model.map;

/**
 * Tag link whose target is a POI, named by its code.
 */
public class PoiLink extends TagLink {
	private int mPoiCode;

	public PoiLink(int poiCode) {
		mPoiCode = poiCode;
	}
	public int getPoi() {
		return mPoiCode;
	}

}
