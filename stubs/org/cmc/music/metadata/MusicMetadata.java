/*
 * Stand-in for the ID3 library's metadata of one tag: the pictures, comment, song title and
 * album that the app reads.
 */
package org.cmc.music.metadata;

import java.util.Vector;

public class MusicMetadata {
	private final Vector<ImageData> pictures;
	private final String comment;
	private final String songTitle;
	private final String album;

	public MusicMetadata(Vector<ImageData> pictures, String comment, String songTitle, String album) {
		this.pictures = pictures;
		this.comment = comment;
		this.songTitle = songTitle;
		this.album = album;
	}

	public Vector<ImageData> getPictureList() {
		return pictures;
	}

	public String getComment() {
		return comment;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public String getAlbum() {
		return album;
	}
}
