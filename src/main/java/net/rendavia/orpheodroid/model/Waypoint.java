/*
 * Pairs a POI code with a GPS position, both set only in the constructor; SiteWaypoints builds one
 * per Waypoint element it reads.
 */
package net.rendavia.orpheodroid.model;

import net.rendavia.orpheodroid.model.map.GPSPosition;

/**
 * A POI's place on the ground, read from the camino file.
 */
public class Waypoint
{
	private int mPoiCode;

	private GPSPosition mPosition;

	public Waypoint(int poiCode, GPSPosition position)
	{
		mPoiCode = poiCode;
		mPosition = position;
	}

	public int getPoiCode()
	{
		return mPoiCode;
	}

	public GPSPosition getPosition()
	{
		return mPosition;
	}
}
