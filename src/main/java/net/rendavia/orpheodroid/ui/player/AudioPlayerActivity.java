/*
 * Plays the audio of one point of interest in a site and shows a picture slideshow beside it.
 * onCreate reads the site and POI from the intent and calls setPoi. setPoi builds a MediaPlayer
 * and a MediaController, starts a background task that loads pictures, and prepares the player;
 * onPrepared then wires the controller buttons and starts playback. Sites with embedded data get
 * numbered PNG assets. Otherwise the ID3 tag supplies the pictures, one caption per picture and
 * cumulative end times, and a polling task then moves the gallery to the picture matching the
 * playback position. The polling pauses for a few seconds after the user touches the pictures.
 * onDestroy stops that loop, cancels the tasks and releases the player and bitmaps.
 */
package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Poi.PoiType;
import net.rendavia.orpheodroid.model.site.ISiteBookmarksListener;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.list.ListActivity;
import net.rendavia.orpheodroid.ui.player.MediaController.MediaPlayerControl;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class AudioPlayerActivity extends Activity implements OnPreparedListener,
OnCompletionListener, MediaPlayerControl, ISiteBookmarksListener{
	private static String TAG = "AudioPlayer";

	/**
	 * Milliseconds the controller stays visible when shown by the menu key, a screen tap or the
	 * post at the end of onPrepared.
	 */
	private int MEDIA_CONTROL_TIMEOUT = 5000;
	/**
	 * Playback position in ms kept across recreation and handed to seekTo in onPrepared; -1 means
	 * there is no stored position to seek to.
	 */
	private int mPreviousPosition = -1;
	/**
	 * Decides whether onPrepared starts playback: true for a fresh start, and the saved value
	 * after recreation, so a paused track stays paused.
	 */
	private boolean isPlaying = true;

	private Handler mHandler = new Handler();
	private MediaPlayer mMediaPlayer;
	private MediaController mMediaController;
	private Site mSite;
	private Poi mPoi;
	private String siteID;
	private ProgressBar mProgressBar;

	private AudioView mImgView;
	private TextView mTextView;

	private String mComment;

	private Gallery mGallery;
	/**
	 * True between ACTION_DOWN and ACTION_UP on the gallery, so onTouchEvent does not toggle the
	 * controller while a thumbnail strip is being dragged.
	 */
	private boolean isGalleryTouched;
	/**
	 * Parallel lists indexed by picture position: bitmaps, captions and cumulative end times in
	 * ms. Only the ID3 path fills captions and end times, so after an asset load those two stay
	 * empty.
	 */
	private List<Bitmap> mImagesList;
	private List<String> mCopyrightList;
	private List<Integer> mDurationList;
	private Context mContext;
	private AssetLoadingAsyncTask mAssetTask;
	private Id3LoadingAsyncTask mId3Task;

	private String mAudioFilename;
	private SwitchImageAuto switchImageAuto;
	private int currentPosition=0;

	/**
	 * Set when the POI has an HTML child; canText reports it, and the text button opens the child
	 * at poiTextIndex.
	 */
	private boolean hasText = false;
	private int poiTextIndex = 0;
	/**
	 * Milliseconds given to a picture when the album tag has no usable entry for it.
	 */
	private int defaultDuration = 5000;
	private Handler handler = new Handler();
	
	/**
	 * Volatile because the UI thread writes it and the SwitchImageAuto background thread reads it
	 * on every pass of its loop.
	 */
	private volatile boolean switchImageRunning = false;
	private int imageToDisplay = -1;
	/**
	 * Wall-clock time in ms before which automatic switching is held off; touches push it
	 * pauseSwitchAuto ahead of now, while seeks and controller touches reset it to now.
	 */
	private long restartSwitchImage = System.currentTimeMillis();
	private long pauseSwitchAuto = 4000; //wait for 4 seconds before auto switching the image

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.audioplayer);

		// Values written by onSaveInstanceState when the activity was last torn down, such as on
		// rotation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("PreviousPosition")) {
				mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
			}

			if (savedInstanceState.containsKey("IsPlaying")) {
				isPlaying = savedInstanceState.getBoolean("IsPlaying");
			}

		}

		mImagesList = new ArrayList<Bitmap>();
		mCopyrightList = new ArrayList<String>();
		mDurationList = new ArrayList<Integer>();
		mGallery = (Gallery) findViewById(R.id.audioplayer_gallery);
		mImgView = (AudioView) findViewById(R.id.audioplayer_imageView);
		mTextView = (TextView) findViewById(R.id.audioplayer_textView);
		mProgressBar = (ProgressBar) findViewById(R.id.audioplayer_progressBar);
		// Brought to the front so the caption and the thumbnail strip draw over the large image.
		mTextView.bringToFront();

		mGallery.setAdapter(new ImageAdapter());
		mGallery.bringToFront();
		mGallery.setOnTouchListener(new OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				// Every gallery touch event holds off automatic switching for pauseSwitchAuto ms;
				// returning false leaves the gallery free to scroll and select.
				restartSwitchImage = System.currentTimeMillis() + pauseSwitchAuto;
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            	isGalleryTouched = true;
		                break;
		            case MotionEvent.ACTION_UP: 
		            	isGalleryTouched = false;
		                break;
		        }
		        return false;
		    }

		});
		mGallery.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {					
					mImgView.setImageBitmap(mImagesList.get(position));
					currentPosition = position;
					mImgView.setCurrentPos(currentPosition);
					try{
						mTextView.setText(mCopyrightList.get(position));
						if(mCopyrightList.get(position).trim().equals(""))
						{
							mTextView.setVisibility(View.INVISIBLE);
						}
						else
						{
							mTextView.setVisibility(View.VISIBLE);
						}
					}catch (Exception e) {
					}


			}

		});
		// The view receives the same list instances, so it sees pictures that the loading task
		// adds later.
		mImgView.setGallery(mGallery, mImagesList, mTextView, mCopyrightList);

		mImgView.setCurrentPos(0);
		mImgView.setDrawingCacheEnabled(false);
		
		mImgView.setOnTouchListener(new OnTouchListener() {			
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				// Touches on the large image also hold off automatic switching; the switch on the
				// action changes nothing, and returning false lets the event go on.
				restartSwitchImage = System.currentTimeMillis() + pauseSwitchAuto;
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: 
		                break;
		            case MotionEvent.ACTION_UP:
		                break;
		        }
		        return false;
		    }
		});
		// The intent must carry SiteID and PoiCode; the site comes from the application's
		// multi-site registry.
		Bundle extras = getIntent().getExtras();
		siteID = extras.getString("SiteID");
		int poiCode = extras.getInt("PoiCode");
		OrpheoApplication app = (OrpheoApplication)getApplicationContext();
		mSite = app.getMultiSite().getSite(siteID);
		Poi poi = mSite.getData().getPoi(poiCode);
		
		// Every child is checked, so when several are HTML the last one's index wins.
		for (int i = 0; i < poi.getChildren().size(); i++) {
			if(poi.getChildren().get(i).getType() == PoiType.HTML) {
				hasText = true;
				poiTextIndex = i;
			}
		}

		// Runs after the views and lists exist, because the loading task's onPreExecute clears the
		// lists and refreshes the gallery adapter.
		setPoi(poi);

	}
	
	/**
	 * Receive all hardware key pressed event
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retour = false;

		// Menu toggles the controller and consumes the key; back stops playback and finishes.
		// Either way the result is ORed with the superclass handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(mMediaController != null) {
				if(!mMediaController.isShowing()) {
					mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				} else {
					mMediaController.hide(true);
				}
				retour = true;
			}
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mMediaPlayer != null)
				mMediaPlayer.stop();
			finish();
		}

		retour = (retour || super.onKeyDown(keyCode, event));

		return retour;
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			// If the player cannot report a position, the last stored value is saved instead.
			mPreviousPosition = mMediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}
		savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
		// Saved so that onPrepared, after recreation, starts playback only if it was running.
		savedInstanceState.putBoolean("IsPlaying", mMediaPlayer.isPlaying());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered in onStart and removed in onStop, so bookmarkAdded only arrives while the
		// activity is visible.
		mSite.getBookmarks().addBookmarkListener(this);

		// Analytics run only when the application is not built debuggable.
		int FLAG_DEBUG = getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
		if (FLAG_DEBUG == 0) {
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().trackView("AudioPlayer/" + mPoi.getTitle());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSite.getBookmarks().removeBookmarkListener(this);
		int FLAG_DEBUG = getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
		if (FLAG_DEBUG == 0) {
			EasyTracker.getInstance().activityStop(this);
		}
	}

	@Override
	protected void onDestroy() {

		// Cleared first so the polling loop stops before the player and lists it reads are
		// released and nulled below.
		switchImageRunning = false;
		
		if(switchImageAuto != null) {
			switchImageAuto.cancel(true);
			switchImageAuto = null;
		}

		if (mAssetTask != null) {
			mAssetTask.cancel(true);
			mAssetTask = null;
		}

		if (mId3Task != null) {
			mId3Task.cancel(true);
			mId3Task = null;
		}
		
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mImagesList != null) {
			// recycle frees each bitmap's pixel memory before the list is cleared and dropped.
			for (int i = 0; i < mImagesList.size(); i++) {
				mImagesList.get(i).recycle();	
			}

			mImagesList.clear();
			mImagesList = null;
		}

		if (mCopyrightList != null) {
			mCopyrightList.clear();
			mCopyrightList = null;
		}

		if (mDurationList != null) {
			mDurationList.clear();
			mDurationList = null;
		}

		if(mMediaController != null) {
			mMediaController.removeAllViews();
			mMediaController.remove();
			mMediaController = null;
		}

		if (mImgView != null) {
			mImgView.clear();
			mImgView = null;
		}


		if (EasyTracker.getInstance() != null) {
			EasyTracker.getInstance().activityStop(this);
		}
		System.gc();

		super.onDestroy();
	}
	

	private void showMediaController() {
		if(mMediaController != null) {
			mMediaController.show();
		}
	}
	private void hideMediaController(boolean animation) {
		if(mMediaController != null) {
			mMediaController.hide(animation);
		}
	}

	/**
	 * Called when the media player is prepared: sets up the MediaController,
	 * restores the previous position and starts playback if needed.
	 */
	public void onPrepared(MediaPlayer mp) {
			// The controller reads state and drives playback through this activity's
			// MediaPlayerControl methods.
			mMediaController.setMediaPlayer(this);
			showMediaController();
			// With no stored position (-1) this call only resets the switch timer and sets the
			// loop flag.
			seekTo(mPreviousPosition);

			mMediaController.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the controller, such as its seek bar, lets automatic switching
					// resume at once instead of waiting.
					restartSwitchImage = System.currentTimeMillis();
					switchImageRunning = true;
					return false;
				}
			});
			
			mMediaController.setForwardListener(new OnClickListener() {								
				@Override
				public void onClick(View v) {
					// Moves to the next audio POI by starting a new player activity; finish() runs
					// even when the factory returns no intent.
					Poi poi = mSite.getData().getNextAudioPoi(mPoi.getCode());
					Intent i = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
					if(i != null)
						startActivity(i);
					finish();					
				}
			});

			mMediaController.setBackwardListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Poi poi = mSite.getData().getPreviousAudioPoi(mPoi.getCode());
					Intent i = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
					if(i != null)
						startActivity(i);
					finish();				
				}
			});

			mMediaController.setBookmarkListener(new OnClickListener() {						
				public void onClick(View v) {
					mSite.getBookmarks().addBookmark(mPoi.getCode());					
				}
			});
			
			mMediaController.setTextListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Opens the HTML child that onCreate found for this POI.
					Intent i = ((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(mPoi.getChildren().get(poiTextIndex));
					if(i != null)
						mContext.startActivity(i);					
				}
			});
			
			mMediaController.setInfoListener(new OnClickListener() {						
				@Override
				public void onClick(View v) {
					// Permet de créer une boite de dialogue
					AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlayerActivity.this);
					builder.setTitle("Info");
					// The comment comes from the ID3 tag; hasInfo reports whether one was read.
					builder.setMessage(mComment);
					builder.setCancelable(true);
					// Initialisation de l'affichage de la boite de dialogue
					AlertDialog alert = builder.create();
					alert.show();			
				}
			});

			// Posted to the handler so enabling and showing the controller runs on a later pass of
			// the main loop, after this callback returns.
			mHandler.post(new Runnable() {
				public void run() {
					mMediaController.setEnabled(true);
					mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				}
			});

			// False only when restored from a state where playback was paused.
			if(isPlaying)
				mMediaPlayer.start();
		}

	/**
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 * Called on audio ending, request the destruction of this activity.
	 */
	public void onCompletion(MediaPlayer mp) {		
		// Refreshes the controller buttons, then either opens the list of this POI's sub-POIs or
		// just closes the player, depending on the site configuration.
		mMediaController.updateStates();
			if(mSite.getConf().isSiteDisplaySubPoiAtEndAudio()) {
			Intent intent = new Intent(mContext, ListActivity.class);			
			intent.putExtra("PoiCode", mPoi.getCode());
			intent.putExtra("SiteID", mSite.getId());
			mContext.startActivity(intent);
		}
		finish();
	}

	public boolean canPause() {
		return true;
	}

	/**
	 * The source is a local file or asset descriptor, so no buffering figure is reported.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	public int getDuration() {		
		return mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		// Unlike the other control methods, this one returns false once onDestroy has nulled the
		// player.
		return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
	}

	public void pause() {
		mMediaPlayer.pause();
	}

	@Override
	public void seekTo(int t) {
		// Each seek resets the hold-off to now and sets the loop flag, so the next polling pass
		// picks the picture for the new position; -1 skips the player call.
		restartSwitchImage = System.currentTimeMillis();
		switchImageRunning  = true;
		if(t != -1)
			mMediaPlayer.seekTo(t);
	}

	public void start() {
		mMediaPlayer.start();		
	}

	private void setPoi(Poi poi) {
		mPoi = poi;

		// An AsyncTask instance can run only once, so a new loader is built each time and any
		// running one is cancelled.
		if (mSite.getConf().hasEmbeddedData()) {
			if (mAssetTask != null) {
				mAssetTask.cancel(true);
			}

			mAssetTask = new AssetLoadingAsyncTask();

		} else {
			if (mId3Task != null) {
				mId3Task.cancel(true);
			}

			mId3Task = new Id3LoadingAsyncTask();
		}


		// The caption stays hidden until a loaded picture has a non-blank one.
		mTextView.setVisibility(View.INVISIBLE);

		// Used as the audio path and ID3 source only when the site has no embedded data.
		mAudioFilename = mSite.getConf().resourceFilePath(poi);

		setTitle(mPoi.getTitle());

		hideMediaController(false);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setScreenOnWhilePlaying(true);
		// The controller belongs to this window and is anchored to the root layout.
		mMediaController = new MediaController(this, getWindow());
		mMediaController.setAnchorView(findViewById(R.id.audioplayer_rootLayout));
		try {

			if (mSite.getConf().hasEmbeddedData()) {
				String relativePath = poi.getRelativePath();
				// A leading "./" is removed so the asset path reads siteId/relative/filename.
				if (relativePath.startsWith("./")) {
					relativePath = relativePath.substring(2);
				}						

				// The picture base name replaces every dot with an underscore. Site "s", relative
				// "audio/", file "a.mp3" gives "s/audio/a_mp3", so the task looks for
				// "s/audio/a_mp3_image-0.png", then image-1 and so on.
				mAssetTask.execute(new String[] {
						mSite.getId() + "/" + relativePath.replace('.', '_') + poi.getFilename().replace('.', '_') }
				);

				// The audio itself is opened under its real name; the descriptor is closed in
				// finally whether or not setDataSource succeeds.
				AssetFileDescriptor afd = getAssets().openFd(mSite.getId() + "/" + relativePath + poi.getFilename());
				try {
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}

			} else {
				mId3Task.execute(new String[] {
						mAudioFilename }
				);
				System.out.println("Hello = " + mAudioFilename);
				FileInputStream fis = new FileInputStream(mAudioFilename);
				try {
					mMediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			}

			// prepare blocks until the player is ready. On IOException the error is only logged
			// and the player is not prepared, so onPrepared does not wire the controller.
			mMediaPlayer.prepare();

		} catch (IOException e) {
			Log.e(TAG, "Could not open audio file ", e);
		}
	}

	@Override
	public boolean canBackward() {
		// The controller's back and forward buttons depend on whether the site data has a
		// neighbouring audio POI.
		return (mSite.getData().getPreviousAudioPoi(mPoi.getCode()) != null);
	}

	@Override
	public boolean canForward() {
		return mSite.getData().getNextAudioPoi(mPoi.getCode()) != null;
	}

	@Override
	public boolean canBookmark() {
		// Bookmarking is offered only when the site enables bookmarks and this POI is not already
		// bookmarked.
		return !mSite.getBookmarks().isBookmarked(mPoi.getCode()) && mSite.getConf().isBookmarksAvailable();
	}
	
	@Override
	public boolean canText() {
		return hasText;
	}
	
	@Override
	public boolean hasInfo() {
		return mComment != null;
	}

	/**
	 * Loads pictures from numbered PNG assets. Unlike the ID3 loader, it fills no captions or end
	 * times and does not start SwitchImageAuto.
	 */
	private class AssetLoadingAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; the adapter is notified so the
			// gallery drops the old thumbnails.
			mImagesList.clear();
			mCopyrightList.clear();
			mDurationList.clear();
			BaseAdapter adapter = (BaseAdapter) mGallery.getAdapter();
			adapter.notifyDataSetChanged();
			mImgView.setImageBitmap(null);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressBar.setVisibility(View.INVISIBLE);
			BaseAdapter adapter = (BaseAdapter) mGallery.getAdapter();
			adapter.notifyDataSetChanged();

			// The first picture is shown fit to screen; with no pictures the image view stays
			// empty.
			if (!mImagesList.isEmpty()) {
				// display first image
				mGallery.setSelection(0, true);
				mImgView.setImageBitmap(mImagesList.get(0));
				mImgView.setFitToScreen(true);
			}

			if(mMediaController != null) {
				// Refreshes the controller buttons once loading ends.
				mMediaController.updateStates();
			}

		}

		/*
		 * Load images from the asset, should be run in background.
		 */
		@Override
		protected Integer doInBackground(String... files) {
			// Counts up from image-0 and stops at the first name that fails to open, because the
			// catch sets istr to null. With image-0 and image-1 present, two bitmaps load and
			// image-2 ends the loop. A file that opens but does not decode adds nothing, and the
			// count goes on.
			for (String file : files) {
				int imageNumber = 0;
				InputStream istr = null;

				do {
					try {
						istr = getAssets().open(file + "_image-" + imageNumber + ".png");
						Bitmap bmp = BitmapFactory.decodeStream(istr);
						istr.close();
						if (bmp != null) {
							mImagesList.add(bmp);
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
						istr = null;
					}

					imageNumber++;
				} while (istr != null);
			}

			return null;
		}
	}

	/**
	 * Loads pictures, captions, durations and the info comment from the audio file's ID3 tag.
	 */
	private class Id3LoadingAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			mImagesList.clear();
			mCopyrightList.clear();
			mDurationList.clear();
			// Reset so hasInfo is false until a tag comment is read.
			mComment = null;
			BaseAdapter adapter = (BaseAdapter) mGallery.getAdapter();
			adapter.notifyDataSetChanged();
			mImgView.setImageBitmap(null);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressBar.setVisibility(View.INVISIBLE);
			BaseAdapter adapter = (BaseAdapter) mGallery.getAdapter();
			adapter.notifyDataSetChanged();

			// The first picture is shown with its caption; a missing or blank caption leaves the
			// text hidden.
			if (!mImagesList.isEmpty()) {
				// display first image
				mGallery.setSelection(0, true);
				mImgView.setImageBitmap(mImagesList.get(0));
				try {
					mTextView.setText(mCopyrightList.get(0));
					if(mCopyrightList.get(0).trim().equals(""))
					{
						mTextView.setVisibility(View.INVISIBLE);
					}else{
						mTextView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					
				}
			}

			if(mMediaController != null) {
				mMediaController.updateStates();
			}

			
			// Started only after the lists are filled, because the loop reads mDurationList and
			// indexes mImagesList and mCopyrightList.
			switchImageRunning = true;
			switchImageAuto = new SwitchImageAuto();
			switchImageAuto.execute();
			
		}

		/*
		 * Load images from the id3 tag, should be run in background.
		 */
		@Override
		protected Integer doInBackground(String... files) {
			for (String file : files) {
				File oSourceFile = new File(file);
				MusicMetadataSet src_set;
				src_set = null;
				try {
					src_set = new MyID3().read(oSourceFile);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// src_set can be null if the MP3 file didn't have a metadata block of the particular requested type.
				if (src_set != null && src_set.id3v2Clean != null) {
					//Get the raw Image data from the ID3 tag.
					Vector<?> pictures = src_set.id3v2Clean.getPictureList();
					int looping = 0;
					Iterator<?> it = pictures.iterator();
					while (it.hasNext()) {
						// On récupère l'entrée courante
						ImageData imgData = (ImageData) it.next();
						Bitmap bmp = null;

						BitmapFactory.Options bfOptions=new BitmapFactory.Options();
						// A 32 KiB scratch buffer for the decoder.
						bfOptions.inTempStorage = new byte[32 * 1024];

						bfOptions.inSampleSize=1;
						// Retries on OutOfMemoryError with the sample size doubled: 1, then 2, 4
						// and so on. Success sets looping to 10 and ends the loop. Ten failures
						// end it with a sample size of 1024 and a null bitmap, so that picture is
						// skipped.
						looping = 0;
						do {
							try {
								bmp = BitmapFactory.decodeByteArray(imgData.imageData, 0, imgData.imageData.length, bfOptions);				
								looping = 10;
							} catch (OutOfMemoryError oom) {
								bfOptions.inSampleSize*=2;
								Log.w(TAG, "Failed to load image, try with sample size = "+bfOptions.inSampleSize);
								looping++;
							}
						} while (looping < 10);

						if (bmp != null) {
							//Add each ImageData to the ArrayList
							mImagesList.add(bmp);
						}
					}				
					// Shown by the info dialog; null when the tag has no comment.
					mComment = src_set.id3v2Clean.getComment();
					if (mSite.getConf().isSiteCopyrightAvailable()) {
						// If we want to display the copyright for the audioplayer
						String songtitle=src_set.id3v2Clean.getSongTitle();
						if(songtitle != null){
							// The song title holds one caption per picture, split on "/". Parts
							// naming an .mp3 file become blank captions, and pictures past the
							// last part hit the catch and get blank ones. "Photo A/clip.mp3" with
							// three pictures gives "Photo A", "", "".
							String[] copyrights = songtitle.split("/");
							for (int i = 0; i < mImagesList.size(); i++) {
								try {
									if(copyrights[i].contains(".mp3") || copyrights[i].contains(".MP3"))
										mCopyrightList.add("");
									else
										mCopyrightList.add(copyrights[i]);
								} catch (Exception e) {
									mCopyrightList.add("");
								}
							}
						}
					}

					int currentDuration = 0;

					// If we want to display a duration for an image in the audio player
					String times=src_set.id3v2Clean.getAlbum();					
					if(times != null){
						String[] duration = times.split("/");
						int limit = mImagesList.size();
						// Each entry is an image's duration in seconds; the list keeps the running
						// totals, the images' end times that the switcher compares. A "0" entry adds
						// no duration and raises the limit by one, so it does not use up an image's
						// slot. With "0/3/4" and two images the list becomes 3000, 7000. A missing or
						// non-numeric entry falls into the catch and adds the running total plus the
						// default duration.
						for (int i = 0; i < limit; i++) {
							try {
								if(!duration[i].equals("0")) {
									currentDuration+=Integer.parseInt(duration[i])*1000;
									mDurationList.add(currentDuration);
								} else {
									if(duration[i].equals("0")){
										limit++;
									} 
								}
							} catch (Exception e) {
								currentDuration+=defaultDuration;
								mDurationList.add(currentDuration);

							}
						}
					} else {
						// Without an album tag every picture gets defaultDuration: three pictures
						// give end times 5000, 10000 and 15000.
						for (int i = 0; i < mImagesList.size(); i++) {
							currentDuration+=defaultDuration;
							mDurationList.add(currentDuration);

						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Standard Android Gallery Adapter
	 *
	 */
	private class ImageAdapter extends BaseAdapter {
		/**
		 * Resource ID of the thumbnail background from the first attribute of the audio-player
		 * theme styleable; 0 when the theme does not set it.
		 */
		private int mGalItemBg;

		public ImageAdapter() {
			TypedArray typArray = obtainStyledAttributes(R.styleable.OrpheoDroid_Theme_AudioPlayer);
			mGalItemBg = typArray.getResourceId(0, 0);
			typArray.recycle();
		}

		public int getCount() {
			return mImagesList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new 150x100 thumbnail view for each position, with the themed background.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imgView = new ImageView(AudioPlayerActivity.this);
			imgView.setImageBitmap(mImagesList.get(position));
			imgView.setLayoutParams(new Gallery.LayoutParams(150,100));
			imgView.setBackgroundResource(mGalItemBg);

			return imgView;
		}
	}

	/**
	 * Confirms the bookmark with a toast and refreshes the controller's bookmark button, which
	 * canBookmark now disables.
	 */
	public void bookmarkAdded(Integer poiCode) {
		String message = getResources().getString(R.string.Bookmarks_BookmarkAdded);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		mMediaController.updateBookmark();
	}

	public void bookmarkRemoved(Integer poiCode) {
	}
	
	/*
	 * Used to hide/display MediaController and buttons on touch screen if the gallery is not touched.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true only when an ACTION_UP outside a gallery drag toggled the controller.
		boolean retour = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// hide / show AudioController on image touch
			if(!isGalleryTouched) {
				if(mMediaController != null) {
					if(!mMediaController.isShowing()) {
						mMediaController.show(MEDIA_CONTROL_TIMEOUT);
					} else {
						mMediaController.hide(true);
					}
					retour = true;
				}
			}
			break;
		}

		return retour;
	}
	
	/* CLASS SwitchImageAuto
	 * Follows the playback position and displays the image matching it.
	 */
	private class SwitchImageAuto extends AsyncTask<Void, Integer, Void>
	{
		
		
		@Override
		protected void onPreExecute() {
		
			super.onPreExecute();

		}
		@Override
		protected Void doInBackground(Void... params) {

			// Runs until onDestroy clears the flag. Each pass is skipped while the hold-off time
			// lies ahead or no end times exist.
			while (switchImageRunning) {
				if(switchImageRunning && System.currentTimeMillis() > restartSwitchImage && !mDurationList.isEmpty()){
					imageToDisplay = -1;
					// At or past the last end time, the last picture is chosen. Otherwise the
					// downward scan keeps the lowest index whose end time is not below the
					// position. With end times 3000 and 7000, position 2000 picks 0, 5000 picks 1
					// and 8000 picks 1.
					if(mMediaPlayer.getCurrentPosition() >= mDurationList.get(mDurationList.size() - 1)){
						imageToDisplay = mDurationList.size() - 1;		
					}else{
						for (int i = mDurationList.size() - 1; i >= 0 ; i--){
							if(mMediaPlayer.getCurrentPosition() <= mDurationList.get(i)){
								imageToDisplay = i;
							}
						}
					}
					// Only posts to the UI thread when the chosen picture differs from the
					// gallery's current selection.
					if(imageToDisplay != -1 && imageToDisplay != mGallery.getSelectedItemPosition()){	
						final int scannedImage = imageToDisplay;
						runOnUiThread(new Runnable() {
							public void run() {
								try{
									// The background loop keeps rescanning into the shared field, so
									// this runnable uses the finished scan's value handed to it when
									// it was posted.
									int imageToDisplay = scannedImage;
									// Checked again on the UI thread, since the selection may have
									// changed between posting and running.
									if(imageToDisplay != -1 && imageToDisplay != mGallery.getSelectedItemPosition()){																					
										mGallery.setSelection(imageToDisplay,true);
										mImgView.setImageBitmap(mImagesList.get(imageToDisplay));
										mTextView.setText(mCopyrightList.get(imageToDisplay));
										if(mCopyrightList.get(imageToDisplay).trim().equals(""))
										{
											mTextView.setVisibility(View.INVISIBLE);
										}else{
											mTextView.setVisibility(View.VISIBLE);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}		
				}
					
			}
				
			return null;
		}	
	}
	
	/* CLASS RestartSwitchImageAuto
	 * Re-enables the automatic image switching after five seconds.
	 */
	private class RestartSwitchImageAuto extends AsyncTask<Void, Integer, Void>
	{
		
		
		@Override
		protected void onPreExecute() {
		
			super.onPreExecute();

		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An interrupted sleep, as from cancel(true), skips setting the flag.
				Thread.sleep(5000);
				switchImageRunning = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			return null;
		}	
		@Override
		protected void onPostExecute(Void result) {
		}
	}

}
