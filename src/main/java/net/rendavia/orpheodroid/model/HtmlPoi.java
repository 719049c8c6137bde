/*
 * HTML kind of point of interest: all constructor arguments go unchanged to the base class, and
 * getType always answers HTML.
 */
package net.rendavia.orpheodroid.model;

public class HtmlPoi extends Poi
{
	public HtmlPoi(String siteID, int code, String title, String imageFilename, String filename, String relativePath, boolean isRoot, boolean isHidden, int codeInfo0, int codeInfo1, int codeInfo2, int codeInfo3, 	ARextension ARx)
	{
		super(siteID, code, title, imageFilename, filename, relativePath, isRoot, isHidden, codeInfo0, codeInfo1, codeInfo2, codeInfo3, ARx);
	}


	@Override
	public PoiType getType()
	{
		return PoiType.HTML;
	}
}
