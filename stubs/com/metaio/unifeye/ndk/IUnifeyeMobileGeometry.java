/*
 * Stand-in for a geometry of the AR renderer (a 3D model or an image billboard; part of a device
 * library): draws nothing and keeps what it is given: id, name, model file, texture name and
 * image, LLA position and whether LLA limits apply, coordinate system id, translation, scale,
 * rotation (degrees per axis, as given), visibility, and the screen rectangle it covers (which
 * the real renderer would compute by projection; here it is whatever setScreenRect last gave,
 * and getGeometryFromScreenCoordinates uses it).
 */
package com.metaio.unifeye.ndk;

import android.graphics.Rect;

public class IUnifeyeMobileGeometry {
	private final long id;
	private String name;
	private String modelPath;
	private String textureName;
	private ImageStruct texture;
	private LLACoordinate translationLLA;
	private boolean llaLimitsEnabled = false;
	private int cos = 1;
	private Vector3d translation = new Vector3d(0, 0, 0);
	private Vector3d scale = new Vector3d(1, 1, 1);
	private Vector3d rotation = new Vector3d(0, 0, 0);
	private boolean visible = true;
	private Rect screenRect;

	public IUnifeyeMobileGeometry(long cPtr, boolean cMemoryOwn) {
		this.id = cPtr;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModelPath() {
		return modelPath;
	}

	void setModelPath(String modelPath) {
		this.modelPath = modelPath;
	}

	public boolean setTexture(String textureName, ImageStruct image, boolean updateable) {
		if (image == null) {
			return false;
		}
		this.textureName = textureName;
		this.texture = image;
		return true;
	}

	public String getTextureName() {
		return textureName;
	}

	public ImageStruct getTexture() {
		return texture;
	}

	public void setMoveTranslationLLA(LLACoordinate location) {
		translationLLA = new LLACoordinate(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());
	}

	public LLACoordinate getMoveTranslationLLA() {
		return translationLLA;
	}

	public void setLLALimitsEnabled(boolean enabled) {
		llaLimitsEnabled = enabled;
	}

	public boolean getLLALimitsEnabled() {
		return llaLimitsEnabled;
	}

	public void setCos(int cosID) {
		cos = cosID;
	}

	public int getCos() {
		return cos;
	}

	public void setMoveTranslation(Vector3d translation) {
		this.translation = translation;
	}

	public Vector3d getMoveTranslation() {
		return translation;
	}

	public void setMoveScale(Vector3d scale) {
		this.scale = scale;
	}

	public Vector3d getMoveScale() {
		return scale;
	}

	/**
	 * Rotation about x, y and z, in degrees.
	 */
	public void setMoveRotation(Vector3d rotationDegrees) {
		this.rotation = rotationDegrees;
	}

	public Vector3d getMoveRotation() {
		return rotation;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getIsVisible() {
		return visible;
	}

	/**
	 * The screen rectangle (pixels of the surface view) this geometry covers; null if none.
	 */
	public void setScreenRect(Rect rect) {
		screenRect = rect == null ? null : new Rect(rect);
	}

	public Rect getScreenRect() {
		return screenRect == null ? null : new Rect(screenRect);
	}
}
