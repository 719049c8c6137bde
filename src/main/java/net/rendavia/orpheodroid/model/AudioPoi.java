/*
 * Audio kind of point of interest: it passes every argument unchanged to the base constructor, so
 * only getType differs, always reporting AUDIO.
 */
package net.rendavia.orpheodroid.model;

public class AudioPoi extends Poi
{
	public AudioPoi(String siteID, int code, String title, String imageFilename, String audioFilename, String relativePath, boolean isRoot, boolean isHidden, int codeInfo0, int codeInfo1, int codeInfo2, int codeInfo3, 	ARextension ARx)
	{
		super(siteID, code, title, imageFilename, audioFilename, relativePath, isRoot, isHidden, codeInfo0, codeInfo1, codeInfo2, codeInfo3, ARx);
	}


	@Override
	public PoiType getType()
	{
		return PoiType.AUDIO;
	}
}
