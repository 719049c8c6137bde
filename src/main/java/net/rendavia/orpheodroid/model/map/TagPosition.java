/*
 * Pair of floats set only at construction; SiteMaps fills it from a tag's NormalizedCoord X and Y
 * values.
 */
package net.rendavia.orpheodroid.model.map;

/**
 * A tag's place on its map image, normalized from 0 to 1 on each axis.
 */
public class TagPosition {
	private float mX;
	private float mY;

	public TagPosition(float x, float y) {
		mX = x;
		mY = y;
	}
	public float getX() {
		return mX;
	}
	public float getY() {
		return mY;
	}
}
