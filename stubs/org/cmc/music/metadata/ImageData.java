/*
 * Stand-in for the ID3 library's picture: the raw bytes of one embedded picture (APIC frame).
 */
package org.cmc.music.metadata;

public class ImageData {
	public final byte[] imageData;
	public final String mimeType;
	public final String description;

	public ImageData(byte[] imageData, String mimeType, String description) {
		this.imageData = imageData;
		this.mimeType = mimeType;
		this.description = description;
	}
}
