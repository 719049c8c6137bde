/*
 * Stand-in for the AR renderer's image (part of a device library): keeps the pixel buffer, its
 * width, height, color format and whether row 0 is the top row.
 */
package com.metaio.unifeye.ndk;

public class ImageStruct {
	private final byte[] buffer;
	private final int width;
	private final int height;
	private final ECOLOR_FORMAT colorFormat;
	private final boolean originIsUpperLeft;

	public ImageStruct(byte[] buffer, int width, int height, ECOLOR_FORMAT colorFormat, boolean originIsUpperLeft) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.colorFormat = colorFormat;
		this.originIsUpperLeft = originIsUpperLeft;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public ECOLOR_FORMAT getColorFormat() {
		return colorFormat;
	}

	public boolean getOriginIsUpperLeft() {
		return originIsUpperLeft;
	}
}
