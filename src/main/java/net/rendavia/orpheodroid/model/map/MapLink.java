/*
 * A tag link that holds an int map value fixed at construction.
 */
package net.rendavia.orpheodroid.model.map;

public class MapLink extends TagLink {
	private int mMap;
	
	public MapLink(int map) {
		mMap = map;
	}
	public int getMap() {
		return mMap;
	}

}
