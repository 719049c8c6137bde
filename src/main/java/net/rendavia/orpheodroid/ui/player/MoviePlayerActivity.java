/*
 * Plays one POI video in a full-window VideoView, with a MyMediaController that can open the POI's
 * text. onCreate reads the title, the video source and the site and POI keys from the launching
 * intent, which PlayerIntentFactory's custom-player branch fills in. It then looks the POI up
 * through the application's site registry and plays either an asset path or a URL. Playback
 * position and play state survive recreation through the saved-state bundle, and reaching the end
 * of the video closes the activity.
 */
package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.ISiteBookmarksListener;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class MoviePlayerActivity extends Activity implements ISiteBookmarksListener {

	static final String TAG = "MoviePlayerActivity";
        
    MyMediaController mMediaController;
	VideoView mVideo;
	int mPreviousPosition = -1;
	boolean isPlaying = true;
	RelativeLayout videoContainer;
	String mAssetFilename;
	String mUrl;
	String title;
	Poi poi;
    Context mContext; 
    Site mSite;
    
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        getWindow().setBackgroundDrawableResource(android.R.color.background_dark);	
        
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The requestWindowFeature call above must run before setContentView, because Android
        // rejects feature requests once content is set.
        mContext = this;
		setContentView(R.layout.movie_player);

		// These keys match those written in onSaveInstanceState; a missing key keeps the default,
		// -1 meaning no position and true meaning play.
		if (icicle != null) {
            if (icicle.containsKey("PreviousPosition")) {
            	mPreviousPosition = icicle.getInt("PreviousPosition");	
            }
            if (icicle.containsKey("IsPlaying")) {
            	isPlaying = icicle.getBoolean("IsPlaying");
            }
        }

		title = getIntent().getExtras().getString("Title");		
        setTitle(title);
        mUrl = getIntent().getExtras().getString("URL");
		mAssetFilename = getIntent().getExtras().getString("Asset");
		String siteID = getIntent().getExtras().getString("SiteID");
		int poiCode = getIntent().getExtras().getInt("PoiCode");
        
        OrpheoApplication app = (OrpheoApplication)getApplicationContext();
        mSite = app.getMultiSite().getSite(siteID);
        poi = mSite.getData().getPoi(poiCode);
        
        // The loop keeps the last HTML child, so HTML children at 1 and 3 give index 3; with none,
        // hasText stays false and the index of 0 is not used for a text button.
        boolean hasText = false;
        int poiTextIndex=0;
        for(int i=0; i<poi.getChildren().size(); i++) {
        	if(poi.getChildren().get(i).getType()==Poi.PoiType.HTML) {
        		hasText=true;
        		poiTextIndex=i;
        	}
        }
        
        mVideo = (VideoView)findViewById(R.id.videoView);
        // Passing false hides the platform controller's rewind and fast-forward buttons.
        mMediaController = new MyMediaController(this, poi, false, hasText, poiTextIndex);
        mMediaController.setAnchorView(findViewById(R.id.videoContainer));

        mVideo.setMediaController(mMediaController);
        
        // Asset is set only for sites with embedded data; other sites get URL instead.
        if (mAssetFilename != null) {
            mVideo.setVideoPath(mAssetFilename);
        } else {
            mVideo.setVideoURI(Uri.parse(mUrl));
        }
        if (isPlaying) {
            mVideo.start();
        }
        // The seek comes after start so a recreated activity resumes at the saved millisecond
        // offset.
        if (mPreviousPosition != -1) {
        	mVideo.seekTo(mPreviousPosition);
        }

        // Reaching the end closes the player and returns to the screen that launched it.
        mVideo.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.moviePlayer_progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        
	}
	
	@Override
    protected void onPause() {
        super.onPause();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // This repeats the start and seek from onCreate, so a first launch runs both twice; any
        // exception thrown by the VideoView here is ignored.
        try {
            if (isPlaying) {
              mVideo.start();
            }
            if (mPreviousPosition != -1) {
              mVideo.seekTo(mPreviousPosition);
            }
          } catch(Exception e) {
          }
    }

	@Override
    protected void onStart() {
        super.onStart();
        // Analytics run only when the debuggable flag bit is clear, that is, in release builds.
        if(( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
        {
        	EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().setAppScreen("VideoPlayer/"+title);
		}
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        if(( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
        {
        	EasyTracker.getInstance().activityStop(this);
		}
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
   
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
        	// If reading the position fails, the last stored value (-1 at first) is saved instead.
        	mPreviousPosition = mVideo.getCurrentPosition();
        } catch (Exception e) {
          e.printStackTrace();	
        }
        outState.putInt("PreviousPosition", mPreviousPosition);
        outState.putBoolean("IsPlaying", mVideo.isPlaying());
    }

    
	/**
	 * This activity does not add itself as a bookmark listener, and both callbacks do nothing.
	 */
	@Override
	public void bookmarkAdded(Integer poiCode) {
	}

	@Override
	public void bookmarkRemoved(Integer poiCode) {
	}
	
	
}
