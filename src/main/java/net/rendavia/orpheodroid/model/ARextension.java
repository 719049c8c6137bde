/*
 * Plain holder for a point of interest's augmented-reality data: marker type, ID, name and path,
 * plus a model's name, path, translation, scale and rotation vectors.
 */
package net.rendavia.orpheodroid.model;

import com.metaio.unifeye.ndk.Vector3d;

public class ARextension
{
	public String markerType = null;
	public String markerMatrixID = null;
	public String markerName = null;
	public String markerPath = null;
	public String modelName = null;
	public String modelRelativePath = null;
	public Vector3d modelTranslation = null;
	public Vector3d modelScale = null;
	public Vector3d modelRotation = null;
}
