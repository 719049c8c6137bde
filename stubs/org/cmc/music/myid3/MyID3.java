/*
 * Stand-in for the ID3 reader: hands the parsing of an MP3 file's tags to mp3agic and returns
 * what the app reads of them (pictures, comment, song title, album).
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2PictureFrameData;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

public class MyID3 {
	/**
	 * @return the file's tags, or null when the file has neither an ID3v2 nor an ID3v1 tag
	 */
	public MusicMetadataSet read(File file) throws IOException {
		Mp3File mp3;
		try {
			mp3 = new Mp3File(file);
		} catch (Exception e) {
			throw new IOException("Cannot read " + file, e);
		}
		MusicMetadata v2 = null;
		MusicMetadata v1 = null;
		if (mp3.hasId3v2Tag()) {
			ID3v2 tag = mp3.getId3v2Tag();
			Vector<ImageData> pictures = new Vector<ImageData>();
			for (String frameId : new String[] { "APIC", "PIC" }) {
				ID3v2FrameSet frames = tag.getFrameSets().get(frameId);
				if (frames != null) {
					for (ID3v2Frame frame : frames.getFrames()) {
						try {
							ID3v2PictureFrameData picture = new ID3v2PictureFrameData(tag.hasUnsynchronisation(), frame.getData());
							pictures.add(new ImageData(picture.getImageData()));
						} catch (Exception e) {
							// an unreadable picture is skipped
						}
					}
				}
			}
			v2 = new MusicMetadata(pictures, tag.getComment(), tag.getTitle(), tag.getAlbum());
		}
		if (mp3.hasId3v1Tag()) {
			ID3v1 tag = mp3.getId3v1Tag();
			v1 = new MusicMetadata(new Vector<ImageData>(), tag.getComment(), tag.getTitle(), tag.getAlbum());
		}
		if (v2 == null && v1 == null) {
			return null;
		}
		return new MusicMetadataSet(v2, v1);
	}
}
