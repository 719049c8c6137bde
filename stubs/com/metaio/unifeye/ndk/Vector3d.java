/*
 * Stand-in for the AR renderer's 3D vector (a device library): keeps x, y and z.
 */
package com.metaio.unifeye.ndk;

public class Vector3d {
	private float x;
	private float y;
	private float z;

	public Vector3d(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}
}
