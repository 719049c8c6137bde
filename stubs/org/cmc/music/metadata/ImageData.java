/*
 * Stand-in for the ID3 library's picture: the raw bytes of one embedded picture (APIC frame).
 */
package org.cmc.music.metadata;

public class ImageData {
	public final byte[] imageData;

	public ImageData(byte[] imageData) {
		this.imageData = imageData;
	}
}
