/*
 * Point of interest with no content: it passes null as image name, file name and relative path to
 * the base and reports EMPTY.
 */
package net.rendavia.orpheodroid.model;

public class EmptyPoi extends Poi
{
	public EmptyPoi(String siteID, int code, String title, boolean isRoot, boolean isHidden, int codeInfo0, int codeInfo1, int codeInfo2, int codeInfo3, 	ARextension ARx)
	{
		super(siteID, code, title, null, null, null, isRoot, isHidden, codeInfo0, codeInfo1, codeInfo2, codeInfo3, ARx);
	}


	@Override
	public PoiType getType()
	{
		return PoiType.EMPTY;
	}
}
