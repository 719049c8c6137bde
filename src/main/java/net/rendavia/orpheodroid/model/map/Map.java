package net.rendavia.orpheodroid.model.map;

import android.graphics.Point;

import java.util.List;

/**
 * Map image with its touchable tags, a flag for showing the user, and three GPS corners; no
 * top-right corner is held.
 */
public class Map {
	private String mTitle;
	private String mImageFilename;
	private String mImageRelativePath;
	private List<Tag> mTags;
	private boolean mShowUser;
	
	private GPSPosition mBottomLeft;
	private GPSPosition mBottomRight;
	private GPSPosition mTopLeft;
	
	
	public Map(String title, String imageFilename, String imageRelativePath, List<Tag> tags, boolean mShowUser, GPSPosition mBottomLeft, GPSPosition mBottomRight,
			GPSPosition mTopLeft) {
		super();
		this.mTitle = title;
		this.mImageFilename = imageFilename;
		this.mImageRelativePath = imageRelativePath;
		// The tag list is kept as the same reference, not copied, so later changes by the caller
		// show through getTags.
		this.mTags = tags;
		this.mShowUser = mShowUser;
		this.mBottomLeft = mBottomLeft;
		this.mBottomRight = mBottomRight;
		this.mTopLeft = mTopLeft;
		
	}
	/**
	 * @return the mTitle
	 */
	public String getTitle() {
		return mTitle;
	}
	/**
	 * @return the imageFilename
	 */
	public String getImageFilename() {
		return mImageFilename;
	}
	/**
	 * @return the imageRelativePath
	 */
	public String getImageRelativePath() {
		return mImageRelativePath;
	}
	/**
	 * @return the tags
	 */
	public List<Tag> getTags() {
		return mTags;
	}
	
	/**
	 * Position on the map of a GPS position. Not implemented yet.
	 * 
	 * @param position
	 * @return always null
	 */
	public Point getTransformedPoint(GPSPosition position) {
		return null;
	}
	/**
	 * @return the mShowUser
	 */
	public boolean isShowUser() {
		return mShowUser;
	}
	/**
	 * @return the mBottomLeft
	 */
	public GPSPosition getBottomLeft() {
		return mBottomLeft;
	}
	/**
	 * @return the mBottomRight
	 */
	public GPSPosition getBottomRight() {
		return mBottomRight;
	}
	/**
	 * @return the mTopLeft
	 */
	public GPSPosition getTopLeft() {
		return mTopLeft;
	}
	
	
}
