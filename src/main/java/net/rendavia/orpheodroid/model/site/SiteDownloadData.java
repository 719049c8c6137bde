/*
 * Downloads a site's data into its site directory. load removes old private files, fetches the
 * three XML description files, parses the Orpheo and maps files into a list of media files for the
 * chosen language, then downloads that list and records the language, status and total size in
 * mConf. downloadFiles serves both download phases and resets totalSizeSiteHeader on every call,
 * so the stored size covers only the second (media) call. The two SAX handlers are inner classes
 * that read mLanguage and mPartialDownload from the enclosing instance.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.DataFile;
import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.ui.download.NotificationHelper;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Download all data from a site 
 * include XML files 
 *  - ORH
 *  - MAP
 *  only data from selected language are included
 *  (map data also from the '[Default]' route)
 *  an option allows to skip the video files
 */
public class SiteDownloadData extends Model {
	static final String TAG = "SiteDownloadData";
	private Context mContext;
	private SiteConf mConf;
	private NotificationHelper notification; 
	/**
	 * Matched exactly against each route's Label text to pick routes; the maps handler also
	 * accepts a route labelled "[Default]".
	 */
	private String mLanguage;
	/**
	 * When true, Video entries of the Orpheo file are left out of the list to download.
	 */
	private boolean mPartialDownload;
	/**
	 * Sum of the Content-Length values seen by the latest downloadFiles call, including files
	 * later skipped or failed; each length the server does not send adds -1.
	 */
	private int totalSizeSiteHeader;
	
	public SiteDownloadData(Context ctx, SiteConf conf, String language, boolean partialDownload, NotificationHelper monNotification) {
		mContext = ctx;
		mConf = conf;
		mLanguage = language;
		mPartialDownload = partialDownload;
		notification = monNotification;
	}

	@Override
	public void load() throws Exception {
		setLoading(true);
		setLoadingProgress(0);
		
		try {
			// Runs before any download, so every later file is freshly fetched; a failure after
			// this point leaves the old data already gone.
			deleteData();
			List<DataFile> configFiles;
			configFiles = new ArrayList<DataFile>(3);
			configFiles.add(new DataFile(mConf.getOrpheoFilename()));
			configFiles.add(new DataFile(mConf.getCaminoFilename()));
			configFiles.add(new DataFile(mConf.getMapsFilename()));
			// try to download xml description files
			try {	
				// Progress is off here so the progress bar and notification count only the media
				// files sized below.
				downloadFiles(configFiles,false, true);
			} catch (Exception e) {
				Log.e(TAG, "Download XML config files failed : " + e.getMessage());
				throw e;
			}
			Log.v(TAG, " Config files downloaded");
			
			// list all required files
			List<DataFile> files;
			files = new ArrayList<DataFile>();
			try {
					// The Orpheo files come first, then the map files; the lists are appended
					// without removing duplicates, so a file named in both is downloaded twice.
					List<DataFile> orpheoFiles = getOrpheoFiles();
					files.addAll(orpheoFiles);
					List<DataFile> mapsFiles = getMapsFiles();
					files.addAll(mapsFiles);
			} catch (Exception e) {
				Log.e(TAG, "Reading XML config files failed : " + e.getMessage());
				throw e;
			}

			// try to download the files from server
			setMaxLoadingProgress(files.size());
			setLoadingProgress(0);
			try {
					downloadFiles(files, true, false);
					
					// Reached only when downloadFiles returns without an IOException, so a failed
					// run leaves the configured language and status untouched.
					mConf.setLanguage(mLanguage);
					mConf.setDownloadStatus(SiteConf.DownloadStatus.UP_TO_DATE);
					
					// Write the download status with the total size of the files.
					mConf.writeStatus(totalSizeSiteHeader);
					mConf.setTotalSizeSiteHeader(totalSizeSiteHeader);

				} catch (IOException e)
					{
						Log.e(TAG, "Download files failed : " + e.getMessage());
						throw e;
					}
		}		
		catch (Exception e)
		{
			// Any failure clears both flags and rethrows; files already written stay on disk.
			setLoaded(false);
			setLoading(false);
			throw e;
		}

	}
	
	/**
	 * Walks the app's private file list and deletes everything except bookmarks.xml and
	 * status.xml, which survive a re-download.
	 */
	public void deleteData() {
		// delete all existing files except bookmarks and status
		String[] files;
		files = mContext.fileList(); 
		for (String file: files) {
			Log.v(TAG, file);
			if(!file.equals("bookmarks.xml") && !file.equals("status.xml")){
				mContext.deleteFile(file);
			}
		}
	}

	/**
	 * For each file, first opens a connection only to read its Content-Length, then fetches it
	 * with a GET and streams the body to siteDir/relativePath/name. A missing status 200 or a
	 * request exception skips the file silently; an IOException while writing ends the whole call.
	 * The URL is a plain concatenation of dataURL, relative path and name, so dataURL must end
	 * with a slash: "…/data/" + "img/" + "a.png" gives "…/data/img/a.png".
	 */
	public void downloadFiles(List<DataFile> files, boolean enableProgress, boolean write) throws IOException {
		File siteDir = mConf.getSiteDir();
		totalSizeSiteHeader = 0;
		int i = 0;
		// One client serves every file of the call and is shut down after the loop.
		HttpClient httpclient = new DefaultHttpClient();
		// Get HTTP parameters.
		HttpParams httpParameters=httpclient.getParams();
		// enable TCP_NODELAY
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);

		for (DataFile file: files) {
			HttpEntity entity = null;

			// downloading data from url
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(mConf.getDataURL());
			if (file.getRelativePath() != null) {
				urlBuilder.append(file.getRelativePath());
			}
			urlBuilder.append(file.getName());
			URL url = new URL(urlBuilder.toString());
			String urlFile = url.toString();
			
			// Times are in whole seconds, so calls shorter than a second log 0.
			long startTime = System.currentTimeMillis()/1000;
			// This header connection is separate from the GET below; the cast to HttpURLConnection
			// needs dataURL to be an http or https URL.
			URLConnection conection = url.openConnection();
			conection.connect();
			// getting file length
			int file_size = conection.getContentLength();
			((HttpURLConnection) conection).disconnect();
			totalSizeSiteHeader += file_size; 
			long endTime = System.currentTimeMillis()/1000;
			long estimatedTime = endTime - startTime;
			Log.v(TAG,"Get header took "+estimatedTime+" s");				
			
			// create path (based on relative path and name)
			String dstPath = XMLUtils.getFilename(file.getRelativePath(), file.getName());
			File dstFile = new File(siteDir, dstPath);
			// Canonical paths let a relative path like "../" be caught before any request; such a
			// file is skipped but its size was already counted above.
			if (!isInsideDir(siteDir, dstFile)) {
				Log.w(TAG, "Skipping " + file.getName() + " : destination outside site directory");
				continue;
			}
			// Creates the folders named by the relative path, since FileOutputStream does not.
			dstFile.getParentFile().mkdirs();
			Log.v(TAG, "Trying to download " + file.getName() + " : " + urlFile);
			long downloadStartTime = System.currentTimeMillis()/1000;
	
			HttpGet get = new HttpGet(urlFile);
			try {
				HttpResponse response = httpclient.execute(get);
				Log.v(TAG, response.getStatusLine().toString());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only a 200 answer yields an entity; entity stays null otherwise and the file
					// is neither written nor counted in progress.
					entity = response.getEntity();
				} else if (response.getEntity() != null) {
					// an error answer (404, 500...) is no data file: its body is read off and
					// the file skipped like a failed download
					response.getEntity().consumeContent();
				}
				
			} catch (Exception e) {
				// a failed download is skipped
			}
			
			if (entity != null) {
				// Opening the stream truncates any existing file of the same name.
				FileOutputStream output = new FileOutputStream(dstFile);
				Log.v(TAG, "Start to write");
				boolean complete = false;
				try {
					entity.writeTo(output);
					Log.i(TAG, "Writing " + dstFile.toString()+" ok (" + entity.getContentLength() + " bytes)");
					complete = true;
				} finally {
					output.close();
					// a file cut partway is removed, so no later load takes it for a whole one
					if (!complete) {
						dstFile.delete();
					}
				}
				// i counts written files only; the notification percentage is integer division,
				// e.g. 3 of 8 files gives 300/8 = 37.
				i++;
				if (enableProgress) {
					setLoadingProgress(i);
					notification.progressUpdate((i*100)/files.size());
				}
			}
			endTime = System.currentTimeMillis()/1000;
			estimatedTime = endTime - downloadStartTime;
			Log.v(TAG,"Download file took "+estimatedTime+" s");
			Log.v(TAG,"Get header + Download file took "+(endTime - startTime)+" s");
			System.gc();
		}
		httpclient.getConnectionManager().shutdown();
	}

	/**
	 * Resolves ".." and symbolic links on both sides, then requires the separator after the base,
	 * so "/data/site2/x" is not taken as inside "/data/site".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Collects Image and TouchDownImage entries of the maps file. route is true between Route
	 * tags, goodRoute is decided when a Label inside a route ends and keeps its value until the
	 * next such Label, and isFile marks the inside of a file element; Name and Relative text is
	 * captured only when goodRoute and isFile both hold. characters fills buffer whenever it is
	 * non-null.
	 */
	private class MapsXMLHandler extends DefaultHandler {
		private boolean route;
		private boolean goodRoute;
		private boolean isFile;
		private StringBuffer buffer;
		private String filename;
		private String relativePath;
		private List<DataFile> mFiles;

		public List<DataFile> getFiles() {
			return mFiles;
		}
		
		@Override
		public void processingInstruction(java.lang.String target, java.lang.String data) throws SAXException {
			super.processingInstruction(target, data);
		}		
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mFiles = new ArrayList<DataFile>();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
			if (localName.equalsIgnoreCase("VER")) {
				buffer = new StringBuffer();
			} else if (localName.equalsIgnoreCase("Route")) {
				route = true;
			} else if (localName.equalsIgnoreCase("Label")) {
				if (route) {
					buffer = new StringBuffer();
				}
			} else if (localName.equalsIgnoreCase("Image") || localName.equalsIgnoreCase("TouchDownImage")) {
				isFile = true;
			} else if (localName.equalsIgnoreCase("Name")) {
				if (goodRoute && isFile) {
					buffer = new StringBuffer();
				}
			} else if (localName.equalsIgnoreCase("Relative")) {
				if (goodRoute && isFile) {
					buffer = new StringBuffer();
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			if (localName.equalsIgnoreCase("VER")) {
				// The maps file version must start with "1"; the RuntimeException aborts parsing
				// and so fails load. A file without VER is not checked.
				if (!buffer.toString().startsWith("1")) {
					String message = mContext.getResources().getString(R.string.DownloadData_BadVersionFile);
					throw new RuntimeException(message);
				}
			} else if (localName.equalsIgnoreCase("Route")) {
				route = false;
			} else if (localName.equalsIgnoreCase("Label")) {
				if (route) {
					// A route matches either the chosen language or the "[Default]" route, whose
					// map files are always kept.
					goodRoute = mLanguage.equals(buffer.toString()) || buffer.toString().equals("[Default]");
					buffer = null;
				}
			} else if (localName.equalsIgnoreCase("Image") || localName.equalsIgnoreCase("TouchDownImage")) {
				// An entry is added only at the end of its file element, and only when both a name
				// and a relative path were read.
				if (goodRoute && filename != null && relativePath != null) {
					mFiles.add(new DataFile(filename, relativePath));
				}
				isFile = false;
			} else if (localName.equalsIgnoreCase("Name")) {
				if (goodRoute && isFile) {
					filename = buffer.toString();				 
					buffer = null;
				}
			} else if (localName.equalsIgnoreCase("Relative")) {
				if (goodRoute && isFile) {
					relativePath = buffer.toString();				 
					buffer = null;
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			if (buffer != null) {
				buffer.append(ch, start, length);
			}
		}		
	}
	
	/**
	 * Same state machine as MapsXMLHandler, for the Orpheo file: it accepts more file elements,
	 * requires version "4", matches the language exactly without a default route and can drop
	 * videos.
	 */
	private class OrpheoXMLHandler extends DefaultHandler {
		private boolean route;
		private boolean goodRoute;
		private boolean isFile;
		private StringBuffer buffer;
		private String filename;
		private String relativePath;
		private List<DataFile> mFiles;
		
		public List<DataFile> getFiles() {
			return mFiles;
		}
		
		@Override
		public void processingInstruction(java.lang.String target, java.lang.String data) throws SAXException {
			super.processingInstruction(target, data);
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mFiles = new ArrayList<DataFile>();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
			if (localName.equalsIgnoreCase("VER")) {
				buffer = new StringBuffer();
			} else if (localName.equalsIgnoreCase("Route")) {
				route = true;
			} else if (localName.equalsIgnoreCase("Label")) {
				if (route) {
					buffer = new StringBuffer();
				}
			} else if (localName.equalsIgnoreCase("Audio") || localName.equalsIgnoreCase("Video") ||
					localName.equalsIgnoreCase("Text") || localName.equalsIgnoreCase("HTML") ||
					localName.equalsIgnoreCase("Game") ||  
					localName.equalsIgnoreCase("CoverflowImage") || localName.equalsIgnoreCase("ThumbnailListImage") ||
					localName.equalsIgnoreCase("Marker") || localName.equalsIgnoreCase("Image") || localName.equalsIgnoreCase("Model")) {
				isFile = true;
			} else if (localName.equalsIgnoreCase("Name")) {
				if (goodRoute && isFile) {
					buffer = new StringBuffer();
				}
			} else if (localName.equalsIgnoreCase("Relative")) {
				if (goodRoute && isFile) {
					buffer = new StringBuffer();
				}
			}
		}
	
		@Override
		public void endElement(String uri, String localName, String name) {
			if (localName.equalsIgnoreCase("VER")) {
				if (!buffer.toString().startsWith("4")) {
					String message = mContext.getResources().getString(R.string.DownloadData_BadVersionFile);
					throw new RuntimeException(message);
				}
			} else if (localName.equalsIgnoreCase("Route")) {
				route = false;
			} else if (localName.equalsIgnoreCase("Label")) {
				if (route) {
					goodRoute = mLanguage.equals(buffer.toString());
					buffer = null;
				}
			} else if (localName.equalsIgnoreCase("Audio") ||  
					localName.equalsIgnoreCase("HTML") || localName.equalsIgnoreCase("Game") || 
					localName.equalsIgnoreCase("CoverflowImage") || localName.equalsIgnoreCase("ThumbnailListImage") ||
					localName.equalsIgnoreCase("Marker") || localName.equalsIgnoreCase("Image") || localName.equalsIgnoreCase("Model") || 
					localName.equalsIgnoreCase("Text")) {
				if (goodRoute && filename != null && relativePath != null) {
					mFiles.add(new DataFile(filename, relativePath));
				}
				isFile = false;
			} else if (localName.equalsIgnoreCase("Video")) {
				// videos are skipped on partial download
				if (!mPartialDownload && goodRoute && filename != null && relativePath != null) {
					mFiles.add(new DataFile(filename, relativePath));
				}
				isFile = false;
			} else if (localName.equalsIgnoreCase("Name")) {
				if (goodRoute && isFile) {
					filename = buffer.toString();				 
					buffer = null;
				}
			} else if (localName.equalsIgnoreCase("Relative")) {
				if (goodRoute && isFile) {
					relativePath = buffer.toString();			 
					buffer = null;
				}
			}
		}
	
		@Override
		public void characters(char[] ch, int start, int length) {
			if (buffer != null) {
				buffer.append(ch, start, length);
			}
		}
	}
	
	/**
	 * Returns an empty list when the maps resource cannot be opened. Namespace awareness is set
	 * because the handlers compare localName, which SAX fills in reliably only in that mode.
	 */
	public List<DataFile> getMapsFiles() throws Exception {
		List<DataFile> files;
		files = new ArrayList<DataFile>();
		SAXParserFactory fabrique;
		fabrique = SAXParserFactory.newInstance();
		fabrique.setNamespaceAware(true);
		SAXParser parseur;
		parseur = fabrique.newSAXParser();
		InputStream input;
		input = mConf.resourceInputStream(mConf.getMapsFilename(), "./");
		if(input != null){
			MapsXMLHandler mapsHandler = new MapsXMLHandler();
			parseur.parse(input, mapsHandler);
			files = mapsHandler.getFiles();
		}
		return files;
	} 
	
	/**
	 * Same as getMapsFiles but parses the Orpheo file with OrpheoXMLHandler; the result is empty
	 * when the resource cannot be opened.
	 */
	public List<DataFile> getOrpheoFiles() throws Exception {
		List<DataFile> files;
		files = new ArrayList<DataFile>();
		SAXParserFactory fabrique;
		fabrique = SAXParserFactory.newInstance();
		fabrique.setNamespaceAware(true);
		SAXParser parseur;
		parseur = fabrique.newSAXParser();
		InputStream input;
		input = mConf.resourceInputStream(mConf.getOrpheoFilename(), "./");
		if(input != null){
			OrpheoXMLHandler orpheoHandler = new OrpheoXMLHandler();
			parseur.parse(input, orpheoHandler);
			files = orpheoHandler.getFiles();
		}
		return files;
	}
}
