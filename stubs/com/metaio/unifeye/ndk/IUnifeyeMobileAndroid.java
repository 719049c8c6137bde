/*
 * Stand-in for the AR renderer and tracker (part of a device library): draws nothing and sees no
 * camera. It keeps the key it was made with, the renderer size and system, the tracking
 * configuration file, the clipping and LLA rendering limits, every geometry and billboard group
 * it has made (in order), the registered audio renderer and callback, and counts rendered frames
 * and texture reloads. With no camera image nothing is ever tracked, so getValidTrackingValues
 * is always empty. getGeometryFromScreenCoordinates answers from the geometries' kept screen
 * rectangles.
 */
package com.metaio.unifeye.ndk;

import com.metaio.unifeye.UnifeyeAudioRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IUnifeyeMobileAndroid {
	private final String signature;
	private long nextGeometryId = 1;
	private final List<IUnifeyeMobileGeometry> geometries = new ArrayList<IUnifeyeMobileGeometry>();
	private final List<IUnifeyeBillboardGroup> billboardGroups = new ArrayList<IUnifeyeBillboardGroup>();
	private String trackingData;
	private int rendererWidth;
	private int rendererHeight;
	private ERENDER_SYSTEM renderSystem;
	private float clippingNear;
	private float clippingFar;
	private int llaRenderingNear;
	private int llaRenderingFar;
	private UnifeyeAudioRenderer audioRenderer;
	private IUnifeyeMobileCallback callback;
	private int renderedFrames = 0;
	private int textureReloads = 0;

	public IUnifeyeMobileAndroid(String signature) {
		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}

	public void initializeRenderer(int width, int height, ERENDER_SYSTEM renderSystem) {
		rendererWidth = width;
		rendererHeight = height;
		this.renderSystem = renderSystem;
	}

	public int getRendererWidth() {
		return rendererWidth;
	}

	public int getRendererHeight() {
		return rendererHeight;
	}

	public ERENDER_SYSTEM getRenderSystem() {
		return renderSystem;
	}

	/**
	 * Keeps the path and returns true if it names a readable file; otherwise keeps nothing and
	 * returns false.
	 */
	public boolean setTrackingData(String trackingDataFile) {
		if (trackingDataFile == null || !new File(trackingDataFile).isFile() || !new File(trackingDataFile).canRead()) {
			return false;
		}
		trackingData = trackingDataFile;
		return true;
	}

	public String getTrackingData() {
		return trackingData;
	}

	public void setRendererClippingPlaneLimits(float near, float far) {
		clippingNear = near;
		clippingFar = far;
	}

	public float[] getRendererClippingPlaneLimits() {
		return new float[] { clippingNear, clippingFar };
	}

	public void setLLAObjectRenderingLimits(int near, int far) {
		llaRenderingNear = near;
		llaRenderingFar = far;
	}

	public int[] getLLAObjectRenderingLimits() {
		return new int[] { llaRenderingNear, llaRenderingFar };
	}

	/**
	 * A geometry for the model file at this path, named after the file; null if no readable
	 * file is there.
	 */
	public IUnifeyeMobileGeometry loadGeometry(String filepath) {
		if (filepath == null) {
			return null;
		}
		File file = new File(filepath);
		if (!file.isFile() || !file.canRead()) {
			return null;
		}
		IUnifeyeMobileGeometry geometry = newGeometry(file.getName());
		geometry.setModelPath(file.getAbsolutePath());
		return geometry;
	}

	/**
	 * A billboard geometry of this name showing the image; null if there is no image.
	 */
	public IUnifeyeMobileGeometry loadImageBillboard(String name, ImageStruct image) {
		if (image == null) {
			return null;
		}
		IUnifeyeMobileGeometry geometry = newGeometry(name);
		geometry.setTexture(name, image, false);
		return geometry;
	}

	private IUnifeyeMobileGeometry newGeometry(String name) {
		IUnifeyeMobileGeometry geometry = new IUnifeyeMobileGeometry(nextGeometryId++, true);
		geometry.setName(name);
		geometries.add(geometry);
		return geometry;
	}

	public List<IUnifeyeMobileGeometry> getGeometries() {
		return Collections.unmodifiableList(geometries);
	}

	public IUnifeyeBillboardGroup createBillboardGroup(float nearValue, float farValue) {
		IUnifeyeBillboardGroup group = new IUnifeyeBillboardGroup(nearValue, farValue);
		billboardGroups.add(group);
		return group;
	}

	public List<IUnifeyeBillboardGroup> getBillboardGroups() {
		return Collections.unmodifiableList(billboardGroups);
	}

	/**
	 * The visible geometry whose screen rectangle contains the point, the one made last when
	 * several do (it is drawn on top); null if none. The bounding-box flag changes nothing, as
	 * the kept rectangles are the only shapes known.
	 */
	public IUnifeyeMobileGeometry getGeometryFromScreenCoordinates(int x, int y, boolean useBoundingBox) {
		for (int i = geometries.size() - 1; i >= 0; i--) {
			IUnifeyeMobileGeometry geometry = geometries.get(i);
			if (geometry.getIsVisible() && geometry.getScreenRect() != null && geometry.getScreenRect().contains(x, y)) {
				return geometry;
			}
		}
		return null;
	}

	/**
	 * Nothing is drawn; the frame is counted.
	 */
	public void render() {
		renderedFrames++;
	}

	public int getRenderedFrames() {
		return renderedFrames;
	}

	/**
	 * No camera image reaches the stand-in, so no coordinate system is ever tracked.
	 */
	public PoseVector getValidTrackingValues() {
		return new PoseVector();
	}

	public void reloadTextures() {
		textureReloads++;
	}

	public int getTextureReloads() {
		return textureReloads;
	}

	public void registerAudioCallback(UnifeyeAudioRenderer audioRenderer) {
		this.audioRenderer = audioRenderer;
	}

	public UnifeyeAudioRenderer getAudioCallback() {
		return audioRenderer;
	}

	public void registerCallback(IUnifeyeMobileCallback callback) {
		this.callback = callback;
	}

	public IUnifeyeMobileCallback getCallback() {
		return callback;
	}
}
