/*
 * Describes a tag placed on a map: a normal image and a touch-down image, each with a filename and
 * a relative path, plus the link and position it carries, all immutable once constructed.
 */
package net.rendavia.orpheodroid.model.map;

public class Tag {
	private String mImageFilename;
	private String mTouchDownImageFilename;
	private TagLink mLink;
	private TagPosition mPosition;
	private String mImageRelativePath;
	private String mTouchDownImageRelativePath;
	
	
	/**
	 * The parameters come in a different order from the fields: each image's filename is followed
	 * by its relative path, then the link and the position.
	 */
	public Tag(String imageFilename, String imageRelativePath, String touchdownImageFilename, String touchDownImageRelativePath, TagLink link, TagPosition position) {
		super();
		this.mImageFilename = imageFilename;
		this.mImageRelativePath = imageRelativePath;
		this.mTouchDownImageFilename = touchdownImageFilename;
		this.mTouchDownImageRelativePath = touchDownImageRelativePath;
		this.mLink = link;
		this.mPosition = position;
	}
	public String getImageFilename() {
		return mImageFilename;
	}
	public String getTouchDownImageFilename() {
		return mTouchDownImageFilename;
	}
	public TagLink getLink() {
		return mLink;
	}
	public TagPosition getPosition() {
		return mPosition;
	}
	public String getImageRelativePath() {
		return mImageRelativePath;
	}
	public String getTouchDownImageRelativePath() {
		return mTouchDownImageRelativePath;
	}
	
	
}
