/*
 * Stand-in for the AR renderer's billboard group (part of a device library): draws nothing and
 * keeps its near and far distances, its expand factors and its billboards, in order.
 */
package com.metaio.unifeye.ndk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IUnifeyeBillboardGroup {
	private final float nearValue;
	private final float farValue;
	private float minFactor = 1;
	private float maxFactor = 1;
	private float expandFactor = 1;
	private final List<IUnifeyeMobileGeometry> billboards = new ArrayList<IUnifeyeMobileGeometry>();

	public IUnifeyeBillboardGroup(float nearValue, float farValue) {
		this.nearValue = nearValue;
		this.farValue = farValue;
	}

	public float getNearValue() {
		return nearValue;
	}

	public float getFarValue() {
		return farValue;
	}

	public void setBillboardExpandFactors(float minFactor, float maxFactor, float expandFactor) {
		this.minFactor = minFactor;
		this.maxFactor = maxFactor;
		this.expandFactor = expandFactor;
	}

	/**
	 * The three expand factors as last set: min, max, expand.
	 */
	public float[] getBillboardExpandFactors() {
		return new float[] { minFactor, maxFactor, expandFactor };
	}

	/**
	 * Adds the billboard unless it is null or already in the group; true if it was added.
	 */
	public boolean addBillboard(IUnifeyeMobileGeometry billboard) {
		if (billboard == null || billboards.contains(billboard)) {
			return false;
		}
		return billboards.add(billboard);
	}

	public List<IUnifeyeMobileGeometry> getBillboards() {
		return Collections.unmodifiableList(billboards);
	}
}
