/*
 * Stand-in for the ID3 library's result: the ID3v2 and ID3v1 tags of a file, each null when the
 * file has none.
 */
package org.cmc.music.metadata;

public class MusicMetadataSet {
	public final MusicMetadata id3v2Clean;
	public final MusicMetadata id3v1Clean;

	public MusicMetadataSet(MusicMetadata id3v2Clean, MusicMetadata id3v1Clean) {
		this.id3v2Clean = id3v2Clean;
		this.id3v1Clean = id3v1Clean;
	}
}
