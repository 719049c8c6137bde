/*
 * Holds one site's configuration and download state, and works out where the site's files live.
 * Most resource lookups try the site directory on disk first. Next come the app's bundled assets
 * when hasEmbeddedData is set. Last is a remote server, whose base URL getDataURL picks once by
 * probing the dataURL entries over HTTP and then caches in dataURLChecked. Per-language download
 * status and header size are kept in status.xml inside siteDir: readStatus loads the entry for one
 * language into mDownloadStatus and totalSizeSiteHeader, and writeStatus appends an entry built
 * from mDownloadStatus, mLanguage and its argument. Two SAX handlers parse the server config file
 * and the status file.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public abstract class SiteConf extends Model{

	/**
	 * Name of the optional server config file probed under each base URL; it is joined to each
	 * dataURL entry by plain concatenation, so those entries must end with a slash.
	 */
	final String CONFIG_FILENAME = "config.xml";
	
	protected Context	mContext	= null;
	protected String		id			= null;
	protected String title = null;
	/**
	 * Candidate base URLs, tried in array order by getDataURL; the first one that proves reachable
	 * is chosen.
	 */
	protected String[] dataURL = null;
	/**
	 * Cached result of getDataURL; once it is non-null, no further network probes are made. An
	 * empty result is never stored, so a failed search is repeated on the next call.
	 */
	protected String dataURLChecked = null;
	/**
	 * When true, resources missing from siteDir are read from the assets folder under the site id,
	 * and readStatus reports UP_TO_DATE without reading status.xml.
	 */
	protected boolean hasEmbeddedData = false;
	
	
	/**
	 * Name of the main data file; getDataURL appends it to a base URL or to a config address to
	 * test whether that server serves the site.
	 */
	protected String	orpheoFilename = null;
	protected String	caminoFilename = null;
	protected String	mapsFilename = null;
	protected String eventsFilename = null;
	protected String  newsURL	= null;
	protected String newsSubscriptionEmail = null;
	protected String bookmarksEmail = null;
	protected File		siteDir	= null;
	/**
	 * Size value loaded by readStatus from the matching entry's total_size_header text; that text
	 * must parse with Integer.parseInt or the whole status load falls back to defaults.
	 */
	protected int totalSizeSiteHeader = 0;

	protected boolean isMapsAvailable = false;
	protected boolean isListAvailable = false;
	protected boolean isKeyboardAvailable = false;
	protected boolean isBookmarksAvailable = false;
	protected boolean isQRCodeAvailable = false;
	protected boolean isNewsAvailable = false;
	protected boolean isScoreAvailable = false;
	
	protected boolean isSiteFitMapToXY = false;
	protected boolean isSiteForceUseAutomaticPOI = false;
	protected boolean isSitePoiCodeAvailable = false;
	protected boolean isSiteUseGoogleMap = false;
	protected boolean isSiteFollowUserPosition = false;
	protected boolean isSiteUseOnlyFirstMapForGPS = false;
	protected boolean isSiteHideResetButton = false;
	protected boolean isSiteUseAnimationList = false;
	protected boolean isSiteBackButtonKillApp = false;
	protected boolean isSiteBackButtonAskConfirmation = false;
	protected boolean isSiteDisableRotationMenu = false;
	protected boolean isSiteUseDefaultAndroidPlayer = false;
	protected boolean isSiteUserPositionDisplayed = false;
	protected boolean isSiteUserPositionEnabled = false;
	protected boolean isSiteKeyboardDisplayYellowGreenRedButtons = false;
	protected boolean isSiteUseNewKeyboard = false;
	protected double SiteUserPositionLatitude = 0;
	protected double SiteUserPositionLongitude = 0;
	protected int SiteMapMinDistanceAnimePoi = 0;
	protected boolean isSiteZoomPoi = false;
	protected boolean isSiteHomeVideo = false;
	protected boolean isSiteHomeAudio = false;
	protected boolean isSiteHomeAudioUseFirstPoiAsAudio = false;
	protected boolean isSiteUseLLATracking = false;
	protected String metaioKey = null;
	protected int SiteHomeAudioNbOfImages = 0;
	protected boolean isSiteCopyrightAvailable = false;
	protected boolean isSiteUseLoadingScreenAsBackgroundNews = false;
	protected boolean isSiteDirectlyAnswerGame = false;
	protected boolean isSiteCanReplay = false;
	protected boolean isSiteDisplayTitleCoverflow = false;
	protected boolean isSiteDisplaySubPoiAtEndAudio = false;
	
	/**
	 * Free text scanned by updateLanguageDisplayed for language keywords; it must be set through
	 * setMessage before that call.
	 */
	protected String mMessage ;
	
	public static final String STATUS_FILENAME = "status.xml";
	/**
	 * Stored in status.xml by constant name through toString and read back with valueOf, so
	 * renaming a constant makes older files fail to load and fall back to NO_DATA.
	 */
	public enum DownloadStatus{
		NO_DATA,
		UP_TO_DATE,
		NEEDS_UPDATE,
		INVALID
	}

	/**
	 * Language written into the new entry by writeStatus; readStatus never sets it and only clears
	 * it on failure.
	 */
	protected String mLanguage;
	protected DownloadStatus mDownloadStatus;

	static final String TAG = "SiteConf";
	static final String XML_ATR_VERSION = "version";
	/**
	 * Only status files whose status element carries exactly this version attribute are accepted;
	 * any other value, or none, makes both readStatus and writeStatus treat the file as
	 * unreadable.
	 */
	static final String STATUS_VERSION = "1";
	static final String XML_ELT_WAY = "way";
	static final String XML_ELT_TOTAL_SIZE_HEADER= "total_size_header";
	static final String XML_ELT_LANGUAGE="language";
	static final String XML_ELT_DOWNLOAD_STATUS="download_status";
	static final String XML_ELT_STATUS="status";
	
	
	/**
	 * Returns the object to the state of a fresh instance: no download status, no language and not
	 * loaded, so status and data must be loaded again before use.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		mDownloadStatus = DownloadStatus.NO_DATA;
		mLanguage = null;
		setLoaded(false);
	}
	

	
	/**
	 * Subclasses fill in the site fields; nothing in this class assigns id, title, dataURL, the
	 * filenames or the feature flags, so they keep the defaults above until set elsewhere.
	 */
	protected SiteConf(Context context) {
		mContext = context;
		mDownloadStatus = DownloadStatus.NO_DATA;
		mLanguage = null;
	}
	
	/**
	 * Chooses a locale code from the first keyword group that matches, ignoring case, tested in
	 * the order French, German, English, Dutch, Spanish, Italian, Chinese. For example, "Deutsch"
	 * contains "deu" and gives "de", while a text holding both "fra" and "eng" gives "fr" because
	 * French is tested first. With no match, the current locale is left unchanged.
	 */
	public void updateLanguageDisplayed() {
		String mLanguageDevice = null;
		boolean languageOK = true;
		// mMessage is compared with keywords to find the language to display
			
			if(mMessage.toLowerCase().contains("fre") || mMessage.toLowerCase().contains("fra")){
				mLanguageDevice = "fr";
			}else{
				// The bare substring "all" also selects German, so a text such as "allemand" lands
				// here unless a French keyword matched first.
				if(mMessage.toLowerCase().contains("deu") || mMessage.toLowerCase().contains("all") || mMessage.toLowerCase().contains("ger")){
					mLanguageDevice = "de";
				}else{
					if(mMessage.toLowerCase().contains("eng") || mMessage.toLowerCase().contains("ang")){
						mLanguageDevice = "en";
					}else{
						if(mMessage.toLowerCase().contains("ned") || mMessage.toLowerCase().contains("dut")){
							mLanguageDevice = "ne";
						}else{
							if(mMessage.toLowerCase().contains("spa") || mMessage.toLowerCase().contains("esp")){
								mLanguageDevice = "sp";
							}else{
								if(mMessage.toLowerCase().contains("ita")){
									mLanguageDevice = "it";
								}else{
									if(mMessage.toLowerCase().contains("chi")){
										mLanguageDevice = "zh";
									}else{
										languageOK = false;
									}
								}								
							}
						}
					}
				}
			}

			// mLanguageDevice is non-null exactly when languageOK stayed true, so the Locale below
			// is never built from null.
			if(languageOK){
				Resources res = mContext.getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				// Writes the locale into the Configuration object returned by getConfiguration and
				// pushes it back with updateConfiguration, so strings resolved from then on use
				// the chosen language.
				conf.locale = new Locale(mLanguageDevice);
				res.updateConfiguration(conf, dm);
			}
		
	}
	
	public Context getContext()	{ return mContext; }
	public String getID()				{ return id; }
	public String getTitle()		{ return title; }
	public String getNewsURL()	{ return newsURL; }

	public boolean isMapsAvailable(){ return isMapsAvailable; }
	public boolean isListAvailable(){ return isListAvailable; }
	public boolean isKeyboardAvailable(){ return isKeyboardAvailable; }
	public boolean isBookmarksAvailable(){ return isBookmarksAvailable; }
	public boolean isQRCodeAvailable(){ return isQRCodeAvailable; }
	public boolean isNewsAvailable(){ return isNewsAvailable; }
	public boolean isScoreAvailable(){ return isScoreAvailable; }
	
	public boolean isFitMapToXY(){ return isSiteFitMapToXY; }
	public boolean isForceUseAutomaticPOI(){ return isSiteForceUseAutomaticPOI; }
	public boolean isSitePoiCodeAvailable(){ return isSitePoiCodeAvailable; }
	public boolean isSiteUseGoogleMap(){ return isSiteUseGoogleMap; }
	public boolean isSiteFollowUserPosition(){ return isSiteFollowUserPosition; }
	public boolean isSiteUseOnlyFirstMapForGPS(){ return isSiteUseOnlyFirstMapForGPS; }
	public boolean isSiteHideResetButton(){ return isSiteHideResetButton; }
	public boolean isSiteUseAnimationList(){ return isSiteUseAnimationList; }
	public boolean isSiteBackButtonKillApp(){ return isSiteBackButtonKillApp; }
	public boolean isSiteBackButtonAskConfirmation(){ return isSiteBackButtonAskConfirmation; }
	public boolean isSiteDisableRotationMenu(){ return isSiteDisableRotationMenu; }
	public boolean isSiteUseDefaultAndroidPlayer(){ return isSiteUseDefaultAndroidPlayer; }
	public boolean isSiteDisplaySubPoiAtEndAudio(){ return isSiteDisplaySubPoiAtEndAudio; }
	/**
	 * Without the debuggable flag in the application info, these two always report false whatever
	 * the site configured; the latitude and longitude getters below are not gated this way.
	 */
	public boolean isSiteUserPositionDisplayed(){ return ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? isSiteUserPositionDisplayed : false; }
	public boolean isSiteUserPositionEnabled(){ return ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? isSiteUserPositionEnabled : false; }
	public double getSiteUserPositionLatitude(){ return SiteUserPositionLatitude ; }
	public double getSiteUserPositionLongitude(){ return SiteUserPositionLongitude ; }
	public boolean isSiteZoomPoi(){ return isSiteZoomPoi ; }
	public boolean isSiteHomeVideo(){ return isSiteHomeVideo ; }
	public boolean isSiteHomeAudio(){ return isSiteHomeAudio ; }
	public boolean isSiteHomeAudioUseFirstPoiAsAudio() { return isSiteHomeAudioUseFirstPoiAsAudio ; }
	public int getSiteMapMinDistanceAnimePoi(){ return SiteMapMinDistanceAnimePoi ; }
	public boolean isSiteUseLLATracking(){ return isSiteUseLLATracking ; }
	public String getMetaioKey(){ return metaioKey ; }
	public boolean isSiteUseNewKeyboard(){ return isSiteUseNewKeyboard ; }
	public boolean isSiteKeyboardDisplayYellowGreenRedButtons(){ return isSiteKeyboardDisplayYellowGreenRedButtons ; }
	
	public boolean hasEmbeddedData() { return hasEmbeddedData; }
	public int getSiteHomeAudioNbOfImages(){ return SiteHomeAudioNbOfImages ; }
	public boolean isSiteCopyrightAvailable(){ return isSiteCopyrightAvailable ; }
	public boolean isSiteUseLoadingScreenAsBackgroundNews(){ return isSiteUseLoadingScreenAsBackgroundNews ; }
	public boolean isSiteDirectlyAnswerGame(){ return isSiteDirectlyAnswerGame ; }
	public boolean isSiteCanReplay(){ return isSiteCanReplay ; }
	public boolean isSiteDisplayTitleCoverflow(){ return isSiteDisplayTitleCoverflow ; }
	
	/**
	 * Picks the server base URL with blocking HTTP probes until a result is cached. For each base
	 * in order: if its config.xml answers 200, the file is read and each listed address is probed
	 * for the orpheo file, and the first hit returns this base, not the address; if no address
	 * hits, the next base is tried. Without a config file, the base itself is probed for the
	 * orpheo file. Returns an empty string when no base qualifies.
	 */
	public String getDataURL(){
		Log.i(TAG,"get URL");
		if(dataURLChecked == null){
			for (int urlIndex = 0; urlIndex < dataURL.length; urlIndex++){
				Log.i(TAG,"Try with url: "+dataURL[urlIndex]);
				
				// Built before the config check but used only when the config file is missing.
				String orpheoURL = dataURL[urlIndex]+getOrpheoFilename();
				String configURL = dataURL[urlIndex]+CONFIG_FILENAME;
				
				
				
				if (fileExistsServer(configURL))	{
					Log.i(TAG,"Config file found with url: "+configURL);
					URL url;
					try {
						url = new URL(configURL);
						BufferedReader in = new BufferedReader(
				        new InputStreamReader(url.openStream()));

						// readLine drops line terminators, so the lines are joined directly; an
						// address written across two lines would be glued into one string.
						String config = "";
						String line = null;
						try {
							while ((line = in.readLine()) != null) {
			                    config += line;
			                }
						} finally {
							in.close();
						}
						try {
							SAXParserFactory fabrique = SAXParserFactory.newInstance();
							fabrique.setNamespaceAware(true);
							SAXParser parseur = fabrique.newSAXParser();
						
							ConfigXMLHandler handler = new ConfigXMLHandler();
							// The whole file is buffered as a string and then parsed from its
							// UTF-8 bytes, rather than parsed straight from the network stream.
							InputStream is = new ByteArrayInputStream(config.getBytes("UTF-8"));
					
							
							parseur.parse(is, handler);
							
				            // A config without a dataServerAddresses element leaves this list
				            // null; the exception that follows lands in the catch below, which
				            // accepts this base.
				            List<String> addresses= handler.getAddresses();
				            for(int j=0;j<addresses.size();j++){
				            	String orpheoURLOhterServer = addresses.get(j)+getOrpheoFilename();
				            	if(fileExistsServer(orpheoURLOhterServer)){
				            		Log.i(TAG,"Orpheo file found with url: "+orpheoURLOhterServer);
				            		dataURLChecked = dataURL[urlIndex];
				            		return dataURLChecked;
				            	}else{
				            		Log.i(TAG,"Orpheo file not found with url: "+orpheoURLOhterServer);
				            	}
				            }
						} catch (Exception e) {
							// Any parse or probe failure after the config file was found accepts
							// this base URL rather than moving on to the next one.
							Log.i(TAG,"Failed to parse config file, take default url: "+dataURL[urlIndex]);
							dataURLChecked = dataURL[urlIndex];
							return dataURLChecked;
						} 
					} catch (MalformedURLException e) {
						Log.i(TAG,"URL "+configURL+" malformed");
						e.printStackTrace();
					} catch (IOException e) {
						// A read failure on the config file skips this base and continues with the
						// next one.
						e.printStackTrace();
					}
					
				}else{
					Log.w(TAG,"Config file not found with url: "+configURL);
					// Without a config file, the base qualifies only if it directly serves the
					// orpheo file.
					if(fileExistsServer(orpheoURL)){
	        			Log.i(TAG,"Orpheo file found with url: "+orpheoURL);
	        			dataURLChecked = dataURL[urlIndex];
						return dataURLChecked;
	        		}else{
	        			Log.i(TAG,"Orpheo file not found with url: "+orpheoURL);
	        		}
				}
			}
			// Not stored in dataURLChecked, so the next call probes every base again.
			return "";
		}else{
			return dataURLChecked;
		}
	}
	
	/**
	 * Collects the text of every addresse element, in document order, into a list that is created
	 * when a dataServerAddresses element opens; a second such element would start a fresh list and
	 * drop earlier addresses.
	 */
	class ConfigXMLHandler extends DefaultHandler{
		private List<String> addresses;
		private String address;
		private boolean isAddress = false;
		 
		  public ConfigXMLHandler(){
		  
		  }
 
			@Override
			public void startDocument() {
				
			}
			 
			@Override
			public void endDocument() {
			}
			 
			 
			@Override
			public void startElement(String uri, String localName, String name,Attributes attributes) throws SAXException {
				if (localName.equalsIgnoreCase("dataServerAddresses")){
					addresses = new ArrayList<String>();
				} else if (localName.equalsIgnoreCase("addresse")) {
					isAddress = true;
					address = "";
				}
			}
			 
			@Override
			public void endElement(String uri, String localName, String name)throws SAXException {
				if (localName.equalsIgnoreCase("dataServerAddresses")){
			
				}else if (localName.equalsIgnoreCase("addresse")) {
					isAddress = false;
					// Added when the element closes, after all of its character chunks have been
					// appended.
					addresses.add(address);
				} 
			}
			 
			@Override
			public void characters(char[] ch, int start, int length)throws SAXException {
				if (isAddress) {
					String temp = "";
					// Copies only the slice from start to start+length of the parser's buffer; the
					// rest of ch belongs to other text.
					for(int i = start; i<start + length; i++){
						temp += ch[i];
					}
					// the text may come in several chunks
					address += temp;
				}
			}
			
			public List<String> getAddresses() {
				 return addresses;
			 }
	}
	
	
	/**
	 * True only when the server answers exactly HTTP 200. Redirects, any other status code and any
	 * exception, including a connect timeout, all give false.
	 */
	public static boolean fileExistsServer(String URLName){
	    try {
	      // Redirects are not followed, so only the given URL itself is checked
	      HttpURLConnection.setFollowRedirects(false);
	      // The setFollowRedirects call above is a static process-wide setting, so it also turns
	      // off redirects for any HttpURLConnection created later elsewhere in the app.
	      HttpURLConnection con =  (HttpURLConnection) new URL(URLName).openConnection();
	      // Only the connect phase is bounded by 7000 ms; getResponseCode then sends the request
	      // and blocks until the status line arrives.
	      con.setConnectTimeout(7000);
	      
	      try {
	        return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
	      } finally {
	        // Disconnecting in finally releases the connection whether reading the status succeeds
	        // or throws.
	        con.disconnect();
	      }
	    } catch (Exception e) {
	    	Log.i(TAG,"URL "+URLName+" NOK");
	    	e.printStackTrace();
	       return false;
	    }
	}
	
	public String getOrpheoFilename() 					{ return orpheoFilename; }
	public String getCaminoFilename() 					{ return caminoFilename; }
	public String getMapsFilename() 					{ return mapsFilename; }
	public String getEventsFilename() 					{ return eventsFilename; }
	public String getNewsSubscriptionEmail() 	{ return newsSubscriptionEmail; }
	public String getBookmarksEmail() 	{ return bookmarksEmail; }
	
	public String getLanguage() 					{ return mLanguage; }
	public String getMessage() 					{ return mMessage; }
	/**
	 * Must be called before writeStatus, which writes this language into the new entry.
	 */
	public void	setLanguage( String language ) 		{ mLanguage = language; }
	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public DownloadStatus getDownloadStatus() {
		return mDownloadStatus;
	}
	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.mDownloadStatus = downloadStatus;
	}

	public void setSiteDir(File siteDir) { this.siteDir = siteDir; }
	
	/**
	 * Local sites give the absolute directory path with a trailing slash; embedded sites give an
	 * android_asset URL ending in the site id and a slash. Either way, callers can append a
	 * relative file name.
	 */
	public String getSiteDirString() {
		return !hasEmbeddedData() ? siteDir.getAbsolutePath() + "/" : "file:///android_asset/" + getID() + "/";
	}
	
	public File getSiteDir() { return siteDir; }
	
	public int getTotalSizeSiteHeader() { return totalSizeSiteHeader; }

	
	public void setTotalSizeSiteHeader(int totalSizeSiteHeader) { this.totalSizeSiteHeader = totalSizeSiteHeader; }

	
	/**
	 * Resolves a file to a Uri in three steps. First comes an existing file in siteDir. Next, for
	 * embedded sites, comes an asset URI, built without checking that the asset exists. Last, the
	 * name is resolved against getDataURL. resourceDir is joined to filename by concatenation, so
	 * it must end with a slash; e.g. "./img/", "a.png" and id "s" give the asset path s/img/a.png.
	 */
	public Uri resourceUri(String filename, String resourceDir) {
		Uri uri = null;
		File siteDir = getSiteDir();
		File file = new File(siteDir, XMLUtils.getFilename(resourceDir, filename));
		if (file.exists())	{
			uri = Uri.fromFile(file);
		}
		
		if (hasEmbeddedData && uri == null) {
			// The leading ./ is stripped so the asset path has no dot segment after the site id.
			if (resourceDir.startsWith("./")) {
				resourceDir = resourceDir.substring(2);
			}
			uri = Uri.parse("file:///android_asset/" + getID() + "/" + resourceDir + filename);
		}
		
		if (uri == null) {
			try {
				// URL resolution against the base handles a leading ./; if getDataURL returns an
				// empty string, the URL constructor throws and the method returns null.
				URL resURL = new URL(new URL(getDataURL()), resourceDir + filename);
				uri = Uri.parse(resURL.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		return uri;
	}
	
	/**
	 * Uses the same lookup order as resourceUri, but a failed asset open falls through to the
	 * remote server. The result is an open stream that the caller must close, or null when every
	 * source failed. Reaching the remote step can trigger the network probes of getDataURL.
	 */
	public InputStream resourceInputStream(String filename, String resourceDir) {
		InputStream is = null;
		File siteDir = getSiteDir();
		File file = new File(siteDir, XMLUtils.getFilename( resourceDir , filename));
		if (file.exists()) {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (hasEmbeddedData && is == null) {
			try {
				if (resourceDir.startsWith("./")) {
					resourceDir = resourceDir.substring(2);
				}
				is = mContext.getAssets().open(getID() + "/" + resourceDir + filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (is == null) {
			try {
				// The openStream call below blocks on the network; any failure leaves is null.
				URL resURL = new URL(new URL(getDataURL()), resourceDir + filename);
				is = resURL.openStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		return is;
	}
	

	/**
	 * Returns a string path rather than a Uri. It gives an absolute disk path, an asset URL for
	 * embedded sites, or else the server base with the POI's relative path and file name appended
	 * by plain concatenation. A leading ./ therefore stays in the remote form, and an empty base
	 * yields only the relative path.
	 */
	public String resourceFilePath(Poi poi) {
		String resourceFilePath = null;
		File siteDir = getSiteDir();
		File file = new File(siteDir, XMLUtils.getFilename(poi.getRelativePath(), poi.getFilename()));
		if (file.exists())	{
			resourceFilePath = file.getAbsolutePath();
		}

		if (hasEmbeddedData && resourceFilePath == null) {
			String relative = poi.getRelativePath();
			if (relative.startsWith("./")) {
				relative = relative.substring(2);
			}
			resourceFilePath = "file:///android_asset/" + getID() + "/" + relative + poi.getFilename();
		}

		if (resourceFilePath == null) {
			resourceFilePath = getDataURL() + poi.getRelativePath() + poi.getFilename();
		}
		
		return resourceFilePath;
	}
	
	/**
	 * Decodes only from assets; for sites without embedded data, or when the asset cannot be
	 * opened, it returns null and never looks in siteDir or on the server. decodeStream itself
	 * returns null for data it cannot decode.
	 */
	public Bitmap resourceBitmap(String fileName, String relative) {
		Bitmap bitmap = null;
		
		if (hasEmbeddedData) {
			String relativePath = relative;
			if (relativePath.startsWith("./")) {
				relativePath = relativePath.substring(2);
			}

			try {
				InputStream is = mContext.getAssets().open(getID() + "/" + relativePath + fileName);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}


	
	/**
	 * Loads the entry for one language from status.xml into mDownloadStatus and
	 * totalSizeSiteHeader. A missing file, wrong version, unknown status name or non-numeric size
	 * all end in the catch, which sets NO_DATA and clears mLanguage. When no entry matches, the
	 * status is NO_DATA and totalSizeSiteHeader keeps its previous value.
	 */
	public void readStatus(String language) {
		// Embedded data counts as up to date without reading status.xml; totalSizeSiteHeader is
		// left as it is.
		if (hasEmbeddedData)
			mDownloadStatus = DownloadStatus.UP_TO_DATE;
		else {		
			try {
				SAXParserFactory fabrique = SAXParserFactory.newInstance();
				fabrique.setNamespaceAware(true);
				SAXParser parseur = fabrique.newSAXParser();
				XMLHandler handler = new XMLHandler();
				File siteDir = getSiteDir();
				File xmlFile = new File(siteDir, STATUS_FILENAME);
				InputStream is = new FileInputStream(xmlFile);
				if (is != null) {
					try {
						parseur.parse(is, handler);
					} finally {
						is.close();
					}
					String version = handler.getVersionCode();
					if (version == null || !version.equals(STATUS_VERSION)) {
						Log.w(TAG, "Invalid Status file version : " + version + " != " + "XML_ATR_VERSION");
						// Thrown only to reach the catch below and its defaults.
						throw new RuntimeException();
					}
				
				List<Way> status = handler.getAllStatus();
				// Reset before the scan so that a language with no entry reads as NO_DATA.
				mDownloadStatus = DownloadStatus.NO_DATA;
				// The loop does not stop at a match, so the last entry for a language wins;
				// because writeStatus appends, that is the most recently written one.
				for (int i=0; i<status.size(); i++) {
					
					// The comparison is case sensitive: an entry "fr" does not match a request for
					// "FR".
					if (status.get(i).language.equals(language)) {
						mDownloadStatus = DownloadStatus.valueOf(status.get(i).downloadStatus);
						setTotalSizeSiteHeader(Integer.parseInt(status.get(i).totalSizeHeader));}
				}
				
				}
				}
			catch (Exception e) {
				// Set default values - language, and status values
				Log.w(TAG, "Failed to load site conf status, set default values");
				mDownloadStatus= DownloadStatus.NO_DATA; 
				mLanguage = null;
			}
		}
	}
	

	/**
	 * One status entry holding the raw element texts, kept as strings and converted only in
	 * readStatus.
	 */
	class Way {
		public String language;
		public String downloadStatus;
		public String totalSizeHeader;
	}
	
	/**
	 * Builds one Way per way element; the boolean flags mark which text element is open, so
	 * characters goes to the right field. Text outside those three elements, such as the line
	 * breaks writeStatus puts between tags, arrives while no flag is set and is ignored.
	 */
	private class XMLHandler extends DefaultHandler {
		
		private List<Way> allStatus=new ArrayList<Way>();
		private Way way;
		private String versionCode;
		private boolean downloadStatus=false;
		private boolean totalSizeHeader = false;
		private boolean language=false;

		@Override
		public void startDocument() {
			
		}
		 
		@Override
		public void endDocument()  {
		}
		 
		 
		@Override
		public void startElement(String uri, String localName, String name,Attributes attributes) throws SAXException {
			if (localName.equalsIgnoreCase(SiteConf.XML_ELT_STATUS)){
				// Read with an empty namespace URI, matching the unprefixed attribute that
				// writeStatus emits.
				versionCode = attributes.getValue("", SiteConf.XML_ATR_VERSION);
			} else if (localName.equalsIgnoreCase(SiteConf.XML_ELT_WAY)){
					// Its child elements fill the fields, and it joins allStatus when the way
					// element closes.
					way = new Way();
			} else if (localName.equalsIgnoreCase(SiteConf.XML_ELT_DOWNLOAD_STATUS)) {
				downloadStatus = true;
				// Reset to empty so the appended chunks start from nothing; appending to null
				// would produce text beginning with "null".
				way.downloadStatus = "";
			} else if (localName.equalsIgnoreCase(SiteConf.XML_ELT_TOTAL_SIZE_HEADER)) {
				totalSizeHeader = true;
				way.totalSizeHeader = "";
			} else if (localName.equalsIgnoreCase(SiteConf.XML_ELT_LANGUAGE)) {
				language = true;
				way.language = "";
			}
		}
		 
		@Override
		public void endElement(String uri, String localName, String name)throws SAXException {
			if (localName.equalsIgnoreCase(SiteConf.XML_ELT_WAY)){
				allStatus.add(way);
		
			}else if (localName.equalsIgnoreCase(SiteConf.XML_ELT_DOWNLOAD_STATUS)) {
				downloadStatus = false;
			}else if (localName.equalsIgnoreCase(SiteConf.XML_ELT_LANGUAGE)) {
				language = false;
			}else if (localName.equalsIgnoreCase(SiteConf.XML_ELT_TOTAL_SIZE_HEADER)) {
				totalSizeHeader = false;
			}
		}
		 
		@Override
		public void characters(char[] ch, int start, int length)throws SAXException {
			if (language) {
				String temp = "";
				for(int i = start; i<start + length; i++){
					temp += ch[i];
				}
				// the text may come in several chunks, as in a file grown past the parser's buffer
				way.language += temp;
				
			} else if (downloadStatus) {
				String temp = "";
				for(int i = start; i<start + length; i++){
					temp += ch[i];
				}
				way.downloadStatus += temp;
			} else if (totalSizeHeader) {
				String temp = "";
				for(int i = start; i<start + length; i++){
					temp += ch[i];
				}
				way.totalSizeHeader += temp;
			}
		}
		
		public List<Way> getAllStatus(){
			return allStatus;
		}
		
		public String getVersionCode(){
			return versionCode;
		}
	}


	/**
	 * Appends a status entry for mLanguage with mDownloadStatus and the given size, rewriting
	 * status.xml as a whole. Existing entries are copied unchanged, including older ones for the
	 * same language, so readStatus depends on taking the last match. The argument is written as
	 * given; the totalSizeSiteHeader field is not updated.
	 */
	public void writeStatus(int totalSizeSiteHeader) {
		File siteDir = getSiteDir();
		File xmlFile = new File(siteDir, STATUS_FILENAME);
		// Does the xmlFile exist ?
		if (xmlFile.exists()) {
			// if yes read this file, then write it back with a new entry appended
			try {
				SAXParserFactory fabrique = SAXParserFactory.newInstance();
				fabrique.setNamespaceAware(true);
				SAXParser parseur = fabrique.newSAXParser();
				XMLHandler handler = new XMLHandler();
				InputStream is = new FileInputStream(xmlFile);
				if (is != null) {
					try {
						parseur.parse(is, handler);
					} finally {
						is.close();
					}
					// A file with the wrong version is not overwritten: the exception skips the
					// rewrite, and the outer catch resets status and language.
					String version = handler.getVersionCode();
					if (version == null || !version.equals(STATUS_VERSION)) {
						Log.w(TAG, "Invalid Status file version : " + version + " != " + "XML_ATR_VERSION");
						throw new RuntimeException();
					}
				
				List<Way> status = handler.getAllStatus();
				String serializedStatus = null;			
				try {
					XmlSerializer serializer = Xml.newSerializer();
					StringWriter writer = new StringWriter();
					serializer.setOutput(writer);
					serializer.startDocument("UTF-8", false);
					// Line breaks are emitted as text between tags to keep the file readable;
					// XMLHandler ignores them on reading.
					serializer.text("\r\n");
					serializer.startTag("", XML_ELT_STATUS);
					serializer.attribute("", XML_ATR_VERSION, STATUS_VERSION);
					serializer.text("\r\n");
					// Existing entries are rewritten from the parsed strings, in file order.
					for (int i=0; i<status.size(); i++) {
							serializer.startTag("", XML_ELT_WAY);
							serializer.text("\r\n");
							serializer.startTag("", XML_ELT_DOWNLOAD_STATUS);
							serializer.text(status.get(i).downloadStatus);
							serializer.endTag("", XML_ELT_DOWNLOAD_STATUS);
							serializer.text("\r\n");
							serializer.startTag("", XML_ELT_LANGUAGE);
							serializer.text(status.get(i).language);
							serializer.endTag("", XML_ELT_LANGUAGE);
							serializer.text("\r\n");
							serializer.startTag("", XML_ELT_TOTAL_SIZE_HEADER);
							serializer.text(status.get(i).totalSizeHeader);
							serializer.endTag("", XML_ELT_TOTAL_SIZE_HEADER);
							serializer.text("\r\n");
							serializer.endTag("", XML_ELT_WAY);
							serializer.text("\r\n");
					}
					// The new entry goes last, so readStatus, which keeps the last match, picks it
					// up.
					serializer.startTag("", XML_ELT_WAY);
					serializer.text("\r\n");
					serializer.startTag("", XML_ELT_DOWNLOAD_STATUS);
					serializer.text(mDownloadStatus.toString());
					serializer.endTag("", XML_ELT_DOWNLOAD_STATUS);
					serializer.text("\r\n");
					serializer.startTag("", XML_ELT_LANGUAGE);
					serializer.text(mLanguage);
					serializer.endTag("", XML_ELT_LANGUAGE);
					serializer.text("\r\n");
					serializer.startTag("", XML_ELT_TOTAL_SIZE_HEADER);
					serializer.text(String.valueOf(totalSizeSiteHeader));
					serializer.endTag("", XML_ELT_TOTAL_SIZE_HEADER);
					serializer.text("\r\n");
					serializer.endTag("", XML_ELT_WAY);
					serializer.text("\r\n");
					serializer.endTag("", XML_ELT_STATUS);
					serializer.endDocument();
					serializedStatus = writer.toString();
					// The file is truncated and rewritten only after the whole document is built
					// in memory, so a serializer failure leaves the old file intact.
					FileOutputStream fos = new FileOutputStream(xmlFile);
					// On Android the default charset is UTF-8, which matches the encoding declared
					// in startDocument.
					fos.write(serializedStatus.getBytes());
					fos.close();
				} catch (Exception e) {
					// Wrapped and rethrown so the outer catch handles it like a read failure.
					throw new RuntimeException(e);
				}

				}
				}
				
			catch (Exception e) {
				// Set default values - language, and status values
				Log.w(TAG, "Failed to load site conf status, set default values");
				// Any failure in this branch clears the in-memory status and language, and the
				// exception is not passed on to the caller.
				mDownloadStatus= DownloadStatus.NO_DATA; 
				mLanguage = null;
			}
			
		} else {
			// First write: creates status.xml holding just the new entry. Unlike the branch above,
			// failures here reach the caller as a RuntimeException and leave the in-memory state
			// untouched.
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", false);
				serializer.text("\r\n");
				serializer.startTag("", XML_ELT_STATUS);
				serializer.attribute("", XML_ATR_VERSION, STATUS_VERSION);
				serializer.text("\r\n");
				serializer.startTag("", XML_ELT_WAY);
				serializer.text("\r\n");
				serializer.startTag("", XML_ELT_DOWNLOAD_STATUS);
				serializer.text(mDownloadStatus.toString());
				serializer.endTag("", XML_ELT_DOWNLOAD_STATUS);
				serializer.text("\r\n");
				serializer.startTag("", XML_ELT_LANGUAGE);
				serializer.text(mLanguage);
				serializer.endTag("", XML_ELT_LANGUAGE);
				serializer.text("\r\n");
				serializer.startTag("", XML_ELT_TOTAL_SIZE_HEADER);
				serializer.text(String.valueOf(totalSizeSiteHeader));
				serializer.endTag("", XML_ELT_TOTAL_SIZE_HEADER);
				serializer.text("\r\n");
				serializer.endTag("", XML_ELT_WAY);
				serializer.text("\r\n");
				serializer.endTag("", XML_ELT_STATUS);
				serializer.endDocument();
				String serializedStatus = writer.toString();
				FileOutputStream fos = new FileOutputStream(xmlFile);
				fos.write(serializedStatus.getBytes());
				fos.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

}
