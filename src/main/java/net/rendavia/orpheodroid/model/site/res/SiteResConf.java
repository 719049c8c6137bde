/*
 * Fills an inherited site configuration from the app's string, boolean, integer and string-array
 * resources in a single load call. load first marks itself loading, then copies each resource into
 * the matching field. Only when the site has no embedded data does it also pick a download
 * directory and the data base URLs. That directory is under external storage when storage is
 * mounted, and otherwise the app's private directory for the site ID. After all this, load marks
 * itself loaded.
 */
package net.rendavia.orpheodroid.model.site.res;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.SiteConf;

public class SiteResConf extends SiteConf {
	
	/**
	 * Resources of the context given to the constructor. They are set once there and read only by
	 * load.
	 */
	Resources resources;

	public SiteResConf(Context context) {
		super(context);
		resources = context.getResources();
	}
	
	@Override
	public void load() throws Exception {
		// Any exception thrown below, such as a missing resource or a coordinate that is not a
		// number, leaves load before setLoading(false) and setLoaded(true) run.
		setLoading(true);
		id = resources.getString(R.string.SiteID);
		title = resources.getString(R.string.SiteName);
		hasEmbeddedData = resources.getBoolean(R.bool.SiteEmbeddedDataAvailable);
		orpheoFilename = resources.getString(R.string.SiteOrpheoFilename);
		caminoFilename = resources.getString(R.string.SiteCaminoFilename);
		mapsFilename = resources.getString(R.string.SiteMapsFilename);
		eventsFilename = resources.getString(R.string.SiteEventsFilename);
		newsURL = resources.getString(R.string.SiteNewsURL);
		newsSubscriptionEmail = resources.getString(R.string.SiteNewsSubscriptionEmail);
		bookmarksEmail = resources.getString(R.string.SiteBookmarksEmail);
		
		/* integration (graphic components) */
			isMapsAvailable = resources
				.getBoolean(R.bool.SiteMapsAvailable);
			isListAvailable = resources
				.getBoolean(R.bool.SiteListAvailable);
			isKeyboardAvailable = resources
				.getBoolean(R.bool.SiteKeyboardAvailable);
			isBookmarksAvailable = resources
				.getBoolean(R.bool.SiteBookmarksAvailable);
			isNewsAvailable = resources
				.getBoolean(R.bool.SiteNewsAvailable);
			isQRCodeAvailable = resources
				.getBoolean(R.bool.SiteQRCodeAvailable);
			isScoreAvailable = resources
				.getBoolean(R.bool.SiteScoreAvailable);
			isSiteFitMapToXY = resources
				.getBoolean(R.bool.SiteFitMapToXY);
			isSiteForceUseAutomaticPOI = resources
				.getBoolean(R.bool.SiteForceUseAutomaticPOI);
			isSitePoiCodeAvailable = resources
				.getBoolean(R.bool.SitePoiCodeAvailable);
			isSiteUseGoogleMap = resources
				.getBoolean(R.bool.SiteUseGoogleMap);
			isSiteFollowUserPosition = resources
					.getBoolean(R.bool.SiteFollowUserPosition);
			isSiteUseAnimationList = resources.getBoolean(R.bool.SiteUseAnimationList);
			isSiteBackButtonKillApp = resources.getBoolean(R.bool.SiteBackButtonKillApp);
			isSiteBackButtonAskConfirmation = resources.getBoolean(R.bool.SiteBackButtonAskConfirmation);
			isSiteDisableRotationMenu = resources.getBoolean(R.bool.SiteDisableRotationMenu);
			isSiteUseDefaultAndroidPlayer = resources.getBoolean(R.bool.SiteUseDefaultAndroidPlayer);
			isSiteUserPositionDisplayed= resources.getBoolean(R.bool.SiteUserPositionDisplayed);
			isSiteUserPositionEnabled= resources.getBoolean(R.bool.SiteUserPositionEnabled);
			// Coordinates are stored as strings and parsed here. Text such as 48.85 becomes the
			// double 48.85, while text that is not a number throws a NumberFormatException out of
			// load.
			SiteUserPositionLatitude = Double.parseDouble(resources.getString(R.string.SiteUserPositionLatitude));
			SiteUserPositionLongitude = Double.parseDouble(resources.getString(R.string.SiteUserPositionLongitude));
			isSiteUseNewKeyboard= resources.getBoolean(R.bool.SiteUseNewKeyboard);
			isSiteKeyboardDisplayYellowGreenRedButtons= resources.getBoolean(R.bool.SiteKeyboardDisplayYellowGreenRedButtons);
			SiteMapMinDistanceAnimePoi= resources.getInteger(R.integer.SiteMapMinDistanceAnimePoi);
			isSiteZoomPoi= resources.getBoolean(R.bool.SiteZoomPoi);
			isSiteHomeVideo = resources.getBoolean(R.bool.SiteHomeVideo);
			isSiteHomeAudio = resources.getBoolean(R.bool.SiteHomeAudio);
			isSiteHomeAudioUseFirstPoiAsAudio = resources.getBoolean(R.bool.SiteHomeAudioUseFirstPoiAsAudio);
			isSiteUseLLATracking = resources.getBoolean(R.bool.SiteUseLLATracking);
			metaioKey = resources.getString(R.string.metaioKey);
			SiteHomeAudioNbOfImages = resources.getInteger(R.integer.SiteHomeAudioNbOfImages);
			isSiteCopyrightAvailable = resources.getBoolean(R.bool.SiteCopyrightAvailable);
			isSiteUseLoadingScreenAsBackgroundNews = resources.getBoolean(R.bool.SiteUseLoadingScreenAsBackgroundNews);
			isSiteDirectlyAnswerGame = resources.getBoolean(R.bool.SiteDirectlyAnswerGame);
			isSiteCanReplay = resources.getBoolean(R.bool.SiteCanReplay);
			isSiteUseOnlyFirstMapForGPS = resources.getBoolean(R.bool.SiteUseOnlyFirstMapForGPS);
			isSiteHideResetButton = resources.getBoolean(R.bool.SiteHideResetButton);
			isSiteDisplayTitleCoverflow = resources.getBoolean(R.bool.SiteDisplayTitleCoverflow);
			isSiteDisplaySubPoiAtEndAudio = resources.getBoolean(R.bool.SiteDisplaySubPoiAtEndAudio);

			
		/* storage location for downloaded data */
		if (hasEmbeddedData == false) {
			// This block is reached only without embedded data, so with embedded data neither the
			// site directory nor dataURL is set here. Only a mounted external storage counts as
			// present; read-only or removed states fall back to the private directory.
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if(isSDPresent==true){
				// getDir creates the private directory if it is missing. Here it serves only to
				// derive a relative path.
				File siteDir = getContext().getDir(getID(), Context.MODE_PRIVATE);
				// Everything after the last "data/" is kept. For /data/data/pkg/app_site, split
				// yields "/", "" and "pkg/app_site", so the external path ends in
				// /Android/data/pkg/app_site/.
				String[] separated = siteDir.getAbsolutePath().split("data/");
				
				String dstSiteDownload =Environment.getExternalStorageDirectory() + "/Android/data/" + separated[separated.length - 1] + "/";
				File externalSiteDir = new File(dstSiteDownload);
				// mkdirs creates any missing parent folders. setSiteDir receives the path whatever
				// mkdirs returns.
				externalSiteDir.mkdirs();
				setSiteDir(externalSiteDir);
			} 
			else {
				setSiteDir(getContext().getDir(getID(), Context.MODE_PRIVATE));
			}
			
			// A non-empty array is used as is. An empty one falls back to the single
			// SiteDataBaseURL string wrapped in a one-element array, so whenever this branch runs,
			// dataURL holds at least one entry.
			String dataURLs[] = resources.getStringArray(R.array.SiteDataBaseURLs);
			if (dataURLs != null && dataURLs.length > 0) {
				dataURL = dataURLs;
			}else {
				dataURL = new String[]{resources.getString(R.string.SiteDataBaseURL)};
			}
		}
		System.out.println("set site dir ook");
		setLoading(false);
		// Loading is cleared before loaded is set, and both happen only when load gets this far
		// without an exception.
		setLoaded(true);
	}
}
