/*
 * Base for a site's point of interest: it holds the site ID and numeric code, a title, image and
 * content file names, four code-info integers with a chosen code-info type, an optional AR
 * extension, and child points, so points form a tree. Subclasses only fix the content kind that
 * getType returns.
 */
package net.rendavia.orpheodroid.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Poi
{
	public static final int INVALID_CODEINFO = -1;

	public enum CodeInfoType
	{
		NO_CODEINFO, 
		CODEINFO_0, 
		CODEINFO_1, 
		CODEINFO_2
	};

	public enum PoiType
	{
		AUDIO, VIDEO, HTML, TEXT, GAME, EMPTY
	}

	private String mSiteID;

	private int mCode;

	private String mTitle;

	private String mImageFilename;

	private String mFilename;

	private String mRelativePath;
	
	/**
	 * Each instance gets its own empty list; getChildren hands out this same list, so a caller's
	 * edits change the tree and the result of isContainer.
	 */
	private List<Poi> mChildren;

	private boolean mIsRoot;

	private boolean mIsHidden;

	private int mCodeInfo0;

	private int mCodeInfo1;

	private int mCodeInfo2;

	private int mCodeInfo3;

	/**
	 * Set to NO_CODEINFO by the constructor and changed only through setCodeInfoType.
	 */
	private CodeInfoType mCodeInfoType;

	/**
	 * Null means the point has no AR data, which is exactly what isAR tests.
	 */
	private ARextension ARxtension = null;

	
	public boolean isAR()
	{		
		return (ARxtension != null);
	}	

	public ARextension getARextension()
	{
		return ARxtension;
	}
	
	public Poi(String siteID, int code, String title, String imageFilename, String filename, String relativePath, boolean isRoot, boolean isHidden, int codeInfo0, int codeInfo1, int codeInfo2, int codeInfo3, ARextension ARx)
	{
		mSiteID = siteID;
		mCode = code;
		mTitle = title;
		mImageFilename = imageFilename;
		mFilename = filename;
		mRelativePath = relativePath;
		mChildren = new ArrayList<Poi>();
		mIsRoot = isRoot;
		mIsHidden = isHidden;

		mCodeInfo0 = codeInfo0;
		mCodeInfo1 = codeInfo1;
		mCodeInfo2 = codeInfo2;
		mCodeInfo3 = codeInfo3;

		mCodeInfoType = CodeInfoType.NO_CODEINFO;	
		ARxtension = ARx;
	}

	public String getSiteID()
	{
		return mSiteID;
	}

	public int getCode()
	{
		return mCode;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getImageFilename()
	{
		return mImageFilename;
	}

	public void setImageFilename(String imageFilename)
	{
		mImageFilename = imageFilename;
	}

	public String getFilename()
	{
		return mFilename;
	}

	public String getRelativePath()
	{
		return mRelativePath;
	}

	public List<Poi> getChildren()
	{
		return mChildren;
	}

	public void addChild(Poi poi)
	{
		mChildren.add(poi);
	}

	public boolean isRoot()
	{
		return mIsRoot;
	}

	public boolean isHidden()
	{
		return mIsHidden;
	}

	/**
	 * Whatever its type, a point counts as a container once it has at least one child; an AudioPoi
	 * with one added child returns true.
	 */
	public boolean isContainer()
	{
		return !mChildren.isEmpty();
	}

	public int getCodeInfo0()
	{
		return mCodeInfo0;
	}

	public int getCodeInfo1()
	{
		return mCodeInfo1;
	}

	public int getCodeInfo2()
	{
		return mCodeInfo2;
	}

	public int getCodeInfo3()
	{
		return mCodeInfo3;
	}

	public CodeInfoType getCodeInfoType()
	{
		return mCodeInfoType;
	}

	public void setCodeInfoType(CodeInfoType type)
	{
		mCodeInfoType = type;
	}

	public abstract PoiType getType();
}
