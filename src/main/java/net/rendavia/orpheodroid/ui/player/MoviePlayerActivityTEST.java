/*
 * Plays a POI's video on a SurfaceView with its own MediaPlayer and a package-level
 * MediaController, and acts as that controller's MediaPlayerControl. onCreate resolves the site
 * and POI from the intent's SiteID and PoiCode extras, and the surface callback then drives the
 * rest. surfaceCreated calls setPoi, which builds a fresh player and controller, opens the video
 * from the app's assets or from a file, and prepares it. onPrepared sizes the surface, wires the
 * controller buttons, seeks to any saved position and starts playback. Bookmark events reach the
 * activity only between onStart and onStop.
 */
package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.FileInputStream;
import java.io.IOException;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.ISiteBookmarksListener;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class MoviePlayerActivityTEST extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaController.MediaPlayerControl, ISiteBookmarksListener {
	
	private static String TAG = "VideoPlayer";
	private SurfaceHolder holder;
	private SurfaceView mPreview;
	private MediaPlayer mMediaPlayer;
	private MediaController mMediaController;
	private ProgressBar mProgressBar;
	private String mVideoFilename;
	/**
	 * This is the number of milliseconds the controller stays visible after a show request.
	 */
	private int MEDIA_CONTROL_TIMEOUT = 5000; //5 seconds
	private Context mContext;
    private Site mSite;
    private Poi mPoi;
    private String mComment;
    
    // for position recovery
    int mPreviousPosition = -1;
    /**
     * The flag starts true so a fresh launch plays at once; after recreation it is restored from
     * the saved bundle.
     */
    boolean isPlaying = true;
    
    // Need handler for callbacks to the UI thread
    private Handler mHandler = new Handler();
    
    // Other params
    private boolean hasText = false;
    /**
     * This holds the index of the POI's last HTML child; the text button uses it only when hasText
     * is true.
     */
    private int poiTextIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
	    
	    // The title bar is removed only in landscape, so the title set in setPoi stays visible in
	    // portrait.
	    if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
	    {
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }
	    
	    mContext = this;
	    
	    // Load current view
	    setContentView(R.layout.videoplayer);
	    
		// Set surface
	    mPreview = (SurfaceView) findViewById(R.id.videoplayer_surface);
	    holder = mPreview.getHolder();
	    // Registering this activity makes surfaceCreated the point where playback is set up;
	    // nothing touches the player before then.
	    holder.addCallback(this);
	    // Older platforms need a push-buffer surface for MediaPlayer output, while newer ones pick
	    // the surface type themselves.
	    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    
	    // Retrieve instance data
	    if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PreviousPosition")) {
            	mPreviousPosition = savedInstanceState.getInt("PreviousPosition");	
            }
            if (savedInstanceState.containsKey("IsPlaying")) {
            	isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }
	    
	    // Get components
	    mProgressBar = (ProgressBar)findViewById(R.id.videoplayer_progressBar);
	    
	    
        // Extract data from parent
		String siteID = getIntent().getExtras().getString("SiteID");
		int poiCode = getIntent().getExtras().getInt("PoiCode");
		
        OrpheoApplication app = (OrpheoApplication)getApplicationContext();
        mSite = app.getMultiSite().getSite(siteID);
        Poi poi = mSite.getData().getPoi(poiCode);
	    
        // Check for text comments
        for(int i=0; i<poi.getChildren().size(); i++) {
        	if(poi.getChildren().get(i).getType()==Poi.PoiType.HTML) {
        		hasText=true;
        		poiTextIndex=i;
        	}
        }
        
        // Set poi
        mPoi = poi;
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MENU toggles the controller and is consumed when a controller exists; otherwise it falls
		// through to default handling. BACK stops the player and finishes the activity, and the
		// key is still passed to the superclass.
		boolean handled=true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(mMediaController!=null){
				if(mMediaController.isShowing()) {
					mMediaController.hide(true);
				} else {
					mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				}
				return handled;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mMediaPlayer!=null) {
				mMediaPlayer.stop();
			}
			finish();
		}
		handled=super.onKeyDown(keyCode, event);
		return handled;
	}
	
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
        	// Before the first surface exists the player is null, so this throws and the earlier
        	// position (-1 on first launch) is kept.
        	mPreviousPosition = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
          e.printStackTrace();	
        }
        outState.putInt("PreviousPosition", mPreviousPosition);
        // Without a player, the stored flag is saved unchanged.
        outState.putBoolean("IsPlaying", mMediaPlayer != null ? mMediaPlayer.isPlaying() : isPlaying);
    }
	
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // This is paired with the removal in onStop, so the toast in bookmarkAdded appears only
        // while the activity is started.
        mSite.getBookmarks().addBookmarkListener(this);
        
        // The debuggable flag bit is clear only in release builds, so debug runs skip analytics.
        if(( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
        {
        	EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().trackView("VideoPlayer/"+mPoi.getTitle());
        }
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        
        mSite.getBookmarks().removeBookmarkListener(this);
        
        if(( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
        {
        	EasyTracker.getInstance().activityStop(this);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player and controller are created only in setPoi, which runs from surfaceCreated, so
		// both are null if no surface was ever created.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaController.remove();
		}
	}

	private void showMediaController() {
		if(mMediaController!=null)
			mMediaController.show();
	}
	
	private void hideMediaController(boolean fadeout) {
		if(mMediaController!=null)
			mMediaController.hide(fadeout);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		// Resize to fit the screen size
		int videoWidth = mMediaPlayer.getVideoWidth();
		int videoHeight = mMediaPlayer.getVideoHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();  
		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
		// The width fills the screen and the height keeps the video's aspect ratio; for example, a
		// 640x360 video on a 1080-pixel-wide screen gets a height of 360/640 * 1080 = 607.
		lp.width = screenWidth;		
		lp.height = (int) (((float) videoHeight / (float) videoWidth) *  screenWidth);
		mPreview.setLayoutParams(lp);
		
		// Set media controller
		mMediaController.setMediaPlayer(this);
		
		// Show video controller
		showMediaController();
		
		// Continue playing from last position
		seekTo(mPreviousPosition);
		
		// Configure bookmark action
		mMediaController.setBookmarkListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Bookmarks are keyed by the POI code, which is the same key canBookmark checks.
	        	mSite.getBookmarks().addBookmark(mPoi.getCode());
	        }
	    });
		
		// Configure text viewer
		mMediaController.setTextListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// This opens the last HTML child found in onCreate through the shared intent
	        	// factory; a null intent means no player fits, and the click does nothing.
	        	Intent newPlayerIntent = ((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(mPoi.getChildren().get(poiTextIndex));
	        	if(newPlayerIntent!=null)
	        		mContext.startActivity(newPlayerIntent);
	        }
	    });
		
		// Configure info viewer
		mMediaController.setInfoListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(MoviePlayerActivityTEST.this);
	        	builder.setTitle("Info");
	        	builder.setMessage(mComment); 
	        	builder.setCancelable(true);
	        	AlertDialog alert = builder.create();
	        	alert.show();
	        }
	    });
		
		// Enable and show the controller on the UI thread
		mHandler.post(new Runnable() {
			public void run() {
				mMediaController.setEnabled(true);
				mMediaController.show(MEDIA_CONTROL_TIMEOUT);
			}			
		});
		
		// Start playback unless it was paused before
        if (isPlaying) {
			mMediaPlayer.start();
        }	
	}

	private void setPoi(Poi poi) {
		// This path is read only when the site has no embedded data.
		mVideoFilename = mSite.getConf().resourceFilePath(poi);
		
		System.out.println("mVideoFilename "+mVideoFilename);
		
		setTitle(poi.getTitle());
		
		// Hide media controller
		hideMediaController(false);
		
		// Create media player and controller, releasing those of an earlier surface
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaController.remove();
		}
		// The listeners are attached before any data is loaded so that the prepared and completion
		// callbacks reach this activity.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		// Keeping the screen on works through the display holder that is set further down.
		mMediaPlayer.setScreenOnWhilePlaying(true);
		mMediaController = new MediaController(this, getWindow());
		mMediaController.setAnchorView(findViewById(R.id.videoplayer_root));
		
		try {
			
			if (mSite.getConf().hasEmbeddedData()) {
				// Retrieve video data
				String relativePath = poi.getRelativePath();
				// This strips a leading "./", so "./videos/" becomes "videos/" and the asset path
				// reads like "site1/videos/intro.mp4".
				if (relativePath.startsWith("./")) {
					relativePath = relativePath.substring(2);
				}
				AssetFileDescriptor afd = getAssets().openFd(mSite.getId() + "/" +relativePath + poi.getFilename());
				try {
					// The offset and length select this file's bytes inside the packaged asset
					// data; openFd throws IOException for compressed assets.
					mMediaPlayer.setDataSource(afd.getFileDescriptor(),	afd.getStartOffset(), afd.getLength());
				} finally {
					// The player holds its own reference after setDataSource, so closing the
					// descriptor here does not stop playback.
					afd.close();
				}
			} else {
				// Set the video data source.
				FileInputStream fis = new FileInputStream(mVideoFilename);
				try {
					mMediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			}
			
			mMediaPlayer.setDisplay(holder);
			// prepare blocks the UI thread until the file is ready. If opening or preparing throws
			// IOException, the error is logged, the player stays unprepared and onPrepared does
			// not run.
			mMediaPlayer.prepare();
		} catch (IOException e) {
			Log.e(TAG,"Could not open video file ",e);
		}
		// The spinner is hidden whether loading succeeded or failed.
		mProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Unlike MoviePlayerActivity, reaching the end keeps the activity open and only refreshes
		// the controller's button states.
		mMediaController.updateStates();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		// Sources are local assets or files, so no buffering progress is reported.
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		mMediaPlayer.pause();	
	}

	@Override
	public void seekTo(int t) {
		// -1 is the sentinel for no saved position.
		if(t!=-1)
			mMediaPlayer.seekTo(t);
	}

	@Override
	public void start() {
		mMediaPlayer.start();
	}

	/**
	 * Reports no backward or forward support to the controller.
	 */
	@Override
	public boolean canBackward() {
		return false;
	}

	@Override
	public boolean canForward() {
		return false;
	}

	@Override
	public boolean canBookmark() {
		// Bookmarking is offered only when the POI is not already bookmarked and the site's
		// configuration enables bookmarks.
		return !mSite.getBookmarks().isBookmarked(mPoi.getCode()) && mSite.getConf().isBookmarksAvailable();
	}
	
	@Override
	public boolean canText() {
		return hasText;
	}

	@Override
	public boolean hasInfo() {
		return false;
	}

	@Override
	public void bookmarkAdded(Integer poiCode) {
		String toaster_text = getResources().getString(R.string.Bookmarks_BookmarkAdded); 
		Toast.makeText(getApplicationContext(), toaster_text, Toast.LENGTH_SHORT).show();
		// After a bookmark is added, canBookmark returns false, and updateBookmark lets the
		// controller reflect that.
		mMediaController.updateBookmark();		
	}

	@Override
	public void bookmarkRemoved(Integer poiCode) {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lift toggles the controller; other actions, and any touch before a
		// controller exists, return false.
		boolean handled = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if(mMediaController!=null){
				if(mMediaController.isShowing()) {
					mMediaController.hide(true);
				} else {
					mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				}
				handled = true;
			}
			
			break;
		}
		return handled;
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surfaceCreated");
		// Each new surface, including one recreated when the activity comes back, reloads the POI
		// from scratch with a new player.
		setPoi(mPoi);	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is kept here and released on the next surfaceCreated or in onDestroy.
		System.out.println("surfaceDestroyed");
	}

	
}
