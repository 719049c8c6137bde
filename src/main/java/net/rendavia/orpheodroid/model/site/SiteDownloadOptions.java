/*
 * Reads the site's Orpheo file to offer the user its languages (route labels) and Messages texts.
 * load takes the file from embedded resources when mConf has embedded data; otherwise it uses the
 * copy in the site directory, downloading it first when absent, then runs XMLHandler over it. The
 * getters return the live lists that the handler clears and refills on each parse.
 */
package net.rendavia.orpheodroid.model.site;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.model.Model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used compute the list of options (language and messages) which are offered to the user in the site's Orpheo file
 */
public class SiteDownloadOptions extends Model {
	private SiteConf mConf;
	private List<String> mLanguages ;
	private List<String> mMessages;
	
	public SiteDownloadOptions(SiteConf conf) {
		mConf = conf;
		mLanguages = new ArrayList<String>();
		mMessages = new ArrayList<String>();
	}
	
	public List<String> getAvailableLanguages() {
		return mLanguages;
	}
	
	public List<String> getAvailableMessages(){
		return mMessages;
	}
	
	@Override
	public void load() throws Exception {
		setLoading(true);

		SAXParserFactory fabrique;
		fabrique = SAXParserFactory.newInstance();
		fabrique.setNamespaceAware(true);
		SAXParser parseur;
		InputStream input;
		try {
			parseur = fabrique.newSAXParser();
			// if parse in the embedded resources
			if (mConf.hasEmbeddedData()) {
				input = mConf.resourceInputStream(mConf.getOrpheoFilename(), "./");
			}
			else
			{
				String dstPath = mConf.getOrpheoFilename();
				File dstFile = new File(mConf.getSiteDir(), dstPath);
				// An existing copy is reused as is, so a newer file on the server is not fetched
				// while the old one remains.
				if (!dstFile.exists()) {
					// if file doesn't exist, download it
					URL server = new URL(mConf.getDataURL());
					// The name is resolved against dataURL by URL rules, so a dataURL without a
					// trailing slash loses its last segment: "…/data" with "orpheo.xml" gives
					// "…/orpheo.xml".
					URL urlFile = new URL(server, mConf.getOrpheoFilename());
					InputStream in = urlFile.openStream();
					OutputStream out = new FileOutputStream(dstFile);
					int nb;
					int totalWrite = 0;
					byte[] buf = new byte[4*1024];
					boolean complete = false;
					try {
	                    // read returns -1 at end of stream, which ends the copy; a read of 0 bytes
	                    // keeps looping.
	                    while (0 <= (nb = in.read(buf))) {
	                            out.write(buf, 0, nb);
	                            totalWrite += nb;
	                    }
						Log.v("SiteDownloadOptions", "Writing " + dstFile.toString()+" ok (" + totalWrite + " bytes)");
						complete = true;
					} finally {
						// Clean up; a file cut partway is removed, so the next load downloads it again
						in.close();
						out.close();
						if (!complete) {
							dstFile.delete();
						}
					}
				} 
				// read the file
                input = new FileInputStream(dstFile);
            }
			DefaultHandler gestionnaire = new XMLHandler();
			// Only the embedded branch can leave input null, in which case the lists keep their
			// earlier contents.
			if(input != null) {
				try {
					parseur.parse(input, gestionnaire);
				} finally {
					input.close();
				}
			}

			} catch (Exception e) {
				setLoaded(false);
				setLoading(false);
				throw e;
			}
			setLoaded(true);
			setLoading(false);
	}
	
	/**
	 * Adds the text of every Label element to the languages and of every Messages element to the
	 * messages, in document order with duplicates kept. Both buffers keep receiving text until the
	 * enclosing Route ends, when they are reset to null.
	 */
	private class XMLHandler extends DefaultHandler {
		private boolean route;
		private StringBuffer buffer;
		private StringBuffer messagesBuffer;
		
		@Override
		public void processingInstruction(java.lang.String target, java.lang.String data) throws SAXException {
			super.processingInstruction(target, data);
		}	
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mLanguages.clear();
			mMessages.clear();
		}

		@Override
		public	void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			if (localName.equalsIgnoreCase("Route")) {
				route = true;
			}
			if (localName.equalsIgnoreCase("Label")) {
				buffer = new StringBuffer();
			}
			
			if (localName.equalsIgnoreCase("Messages")) {
				messagesBuffer = new StringBuffer();
			} 
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// language
			if (localName.equalsIgnoreCase("Route")) {
				route = false;
				buffer = null;
				messagesBuffer = null;
			}
			if (localName.equalsIgnoreCase("Label")) {
				// A Label outside any Route is also added; its text accumulates from its start
				// tag, so the buffer holds just the label when it ends.
				mLanguages.add(buffer.toString());
			}

			// other options
			if (localName.equalsIgnoreCase("Messages")) {
				mMessages.add(messagesBuffer.toString());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (buffer != null) {
				buffer.append(ch, start, length);
			}
			if (messagesBuffer != null) {
				messagesBuffer.append(ch, start, length);
			}
		}

	}
}
