/*
 * Plays a site's home audio while a timed slideshow of drawables named home_audio_1 to
 * home_audio_N runs, then opens MenuActivity. onCreate first loads the site through
 * ModelLoadingAsyncTask if needed, and loadAudio then prepares a MediaPlayer. Once the player is
 * prepared, the screen shows the first photo plus the skip and help buttons, splits the audio
 * length evenly across the photos and schedules a Timer that advances them. The saved state holds
 * the playback position, which a recreated screen uses to seek and to pick the matching photo.
 * Completion, the skip button or any audio setup failure opens the menu with the SiteID.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.utils.imagezoom.ImageViewTouch;

/**
 * Acts as a listener for ModelLoadingAsyncTask, whose modelDidFinishLoad callback starts the audio
 * once the site is loaded.
 */
public class HomeAudioActivity extends Activity implements ModelLoadingAsyncTask.IModelLoadingListener {
	
	private Context mContext;
	private Site mSite;
	private String mSiteID;
	private ImageViewTouch gallerie;
	private MediaPlayer player;
	/**
	 * Playback position in milliseconds taken from saved state. The value -1 means a fresh start
	 * with nothing to resume.
	 */
	private int mPreviousPosition = -1;
	private int audioDuration;
	private int nbPhotos;
	private int timePerPhoto;
	private int timeFirstPhoto;
	/**
	 * One-based number of the photo being shown, used to build drawable names such as
	 * home_audio_1. The timer increments it past nbPhotos, and after that its ticks change
	 * nothing.
	 */
	private int currentPhoto = 1 ;
	private TimerTask timerTask;
	private Handler handler;
	private Runnable transition;
	private Timer timer;
	private LinearLayout homeAudio ;
	private LinearLayout passer ;
	private LinearLayout help ;
	

	/**
	 * Request code checked in onActivityResult. A result carrying it together with RESULT_OK
	 * starts the audio.
	 */
	private final int INTENT_LOAD_SITE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSiteID = getIntent().getExtras().getString("SiteID");
		mSite = ((OrpheoApplication) getApplicationContext()).getMultiSite()
				.getSite(mSiteID);
		
		mSite.getConf().updateLanguageDisplayed();
		setContentView(R.layout.home_audio);

		mContext = this;

		// Restores the position written by onSaveInstanceState. The prepared callback later seeks
		// to that position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("PreviousPosition")) {
			mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
		}

		// If loading is needed, audio starts from modelDidFinishLoad instead. While another task
		// loads the site, this one runs after it (tasks run one at a time) and finds it loaded.
		if (!mSite.isLoaded()) {
			System.out.println("not loaded");
			ModelLoadingAsyncTask asyncTask = new ModelLoadingAsyncTask(this);
			asyncTask.addListener(this);
			asyncTask.execute(new IModel[]{mSite});
		}
		else {
			System.out.println("loaded");
			// The prepared callback reads gallerie, passer, help, nbPhotos, timerTask and timer,
			// all of which are assigned further down in onCreate.
			loadAudio();
		}
		
		
		// Photo count, shared by the timer's bounds check and the per-photo time split in the
		// prepared callback.
		nbPhotos = mSite.getConf().getSiteHomeAudioNbOfImages() ;
		homeAudio = (LinearLayout) findViewById(R.id.home_audio);
		passer = (LinearLayout) findViewById(R.id.passer);
		help = (LinearLayout) findViewById(R.id.help);
		gallerie = (ImageViewTouch) findViewById(R.id.gallerie);
		
		// Animations

		transition = new Runnable() {
			// Second half of a photo change: shows photo currentPhoto and slides it in from 800 px
			// to the right over 500 ms.
			@Override
			public void run() {
				gallerie.setImageResource(getImageId(mContext, "home_audio_"+currentPhoto));
				Animation animation = new TranslateAnimation(800, 0, 0, 0);
		 	     animation.setDuration(500);
		 	     gallerie.startAnimation(animation);
			}
		};

		// Runs on the Timer's own thread, so each tick posts its work to the UI thread. There it
		// advances currentPhoto, slides the current image 800 px to the left over 500 ms, and
		// after those 500 ms runs transition to show the next photo. Once currentPhoto passes
		// nbPhotos, ticks keep arriving but do nothing.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						currentPhoto = currentPhoto + 1;
						if (currentPhoto <= nbPhotos) {
							Animation animation = new TranslateAnimation(0, -800, 0, 0);
				 	     	animation.setDuration(500);
				 	     	gallerie.startAnimation(animation);
	
							// A new Handler is made on the UI thread on every tick.
							// onSaveInstanceState removes the pending transition only from the
							// most recent one.
							handler = new Handler();
						    handler.postDelayed(transition, 500 );
	
						}
						
					}
				});
			}
		};
		timer = new Timer();
	}

	/**
	 * Takes its audio from either the bundled home_audio.mp3 asset or the first POI's resource
	 * file. It then hooks the completion and prepared callbacks and prepares synchronously. Any
	 * exception in this setup, including one from an empty POI list, sends the user to the menu
	 * instead.
	 */
	private void loadAudio() {

		try {
			player = new MediaPlayer();
			if(!mSite.getConf().isSiteHomeAudioUseFirstPoiAsAudio()){
				AssetFileDescriptor afd = getAssets().openFd("home_audio.mp3");
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else{
				Poi poi = mSite.getData().getPois().get(0);
				String mAudioFilename = mSite.getConf().resourceFilePath(poi);
				// The stream closes as soon as setDataSource returns.
				try (FileInputStream fis = new FileInputStream(mAudioFilename)) {
					player.setDataSource(fis.getFD());
				}
			}
			
			// The end of the audio opens the menu for this site and closes this screen.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					Intent intent = new Intent(HomeAudioActivity.this,
							MenuActivity.class);
					intent.putExtra("SiteID", mSiteID);
					startActivity(intent);
					finish();
				}
			});

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					// Shows the current photo with a 2 s fade-in while the skip button slides in
					// from 400 px to the right.
					homeAudio.setBackgroundColor(Color.BLACK);
					gallerie.clear();
					gallerie.setImageResource(getImageId(mContext, "home_audio_"+currentPhoto));
					Animation animation = new AlphaAnimation(0, 1);
		 	     	animation.setDuration(2000);
		 	     	gallerie.startAnimation(animation);
		 	     	
		 	     	Animation slideIn = new TranslateAnimation(400, 0, 0, 0);
		 	     	slideIn.setDuration(2000);
		 	     	passer.setVisibility(View.VISIBLE);
		 	     	passer.startAnimation(slideIn);
		 	     	passer.setOnClickListener(new View.OnClickListener(){
		 	     		public void onClick(View v){
		 	     			// Skip stops playback, then opens the menu the same way completion
		 	     			// does.
		 	     			player.stop();
							Intent intent = new Intent(
									HomeAudioActivity.this,
									MenuActivity.class);
							intent.putExtra("SiteID",
									mSiteID);
							startActivity(intent);
							finish();
							
		 	     		}
		 	     	});
		 	     	try {
		 	     		System.out.println("file exist");
		 	     		// Help opens HomeAudioHTMLActivity on top without finishing this screen.
		 	     		// onPause does not stop the player.
		 	     		help.setVisibility(View.VISIBLE);
		 	     		help.setOnClickListener(new View.OnClickListener(){
			 	     		public void onClick(View v){
								Intent intent = new Intent(mContext,HomeAudioHTMLActivity.class);
								startActivity(intent);
								
			 	     		}
			 	     	});
		 	     	} catch (Exception e) {

						e.printStackTrace();
		 	     		
		 	     	}
		 	     	audioDuration = mp.getDuration();
		 	     	// Splits the audio evenly per photo using integer division: 60000 ms over 4
		 	     	// photos gives 15000 ms each. nbPhotos must be above zero, or this division
		 	     	// throws.
		 	     	timePerPhoto = audioDuration / nbPhotos;
		 	     	timeFirstPhoto = timePerPhoto ;
		 	     	
		 	     	player.start();
		 	     	
		 	     	// Resume the audio and the slideshow where they were before the state was saved
		 	     	if (mPreviousPosition != -1) {
						// Resume math, for example at 37000 ms with 15000 ms per photo:
						// currentPhoto is 52000/15000 = 3, and the first tick waits 15000 - (37000
						// - 30000) = 8000 ms, the remaining time of photo 3.
						currentPhoto = ((mPreviousPosition+timePerPhoto)/timePerPhoto);
						timeFirstPhoto = timePerPhoto - (mPreviousPosition-timePerPhoto*(currentPhoto-1));
						player.seekTo(mPreviousPosition);		
						gallerie.clear();
						gallerie.setImageResource(getImageId(mContext, "home_audio_"+currentPhoto));
		 	     	}

		 	     	// The first tick comes after the first photo's time left, one photo's duration
		 	     	// unless resumed, and advances to the next photo.
		 	     	timer.schedule(timerTask, timeFirstPhoto,timePerPhoto);

				}
			});

			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// Without playable audio the home screen has nothing to show: the menu opens.
			startActivity(new Intent(this, MenuActivity.class).putExtra("SiteID", mSiteID));
			finish();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Cancels a pending slide-in on the latest handler. If no player exists yet,
		// getCurrentPosition throws, the catch leaves the earlier mPreviousPosition in place, and
		// that value is saved.
		try {
			if (handler != null) {
				handler.removeCallbacks(transition);
			}
			mPreviousPosition = player.getCurrentPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}

		savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// player stays null while onCreate is still waiting on the site load.
		if (player != null) {
			player.release();
		}
		// Cancels the timer so no further photo ticks post to this screen.
		timer.cancel();
	}
	/**
	 * Looks up a drawable by name in this package. getIdentifier returns 0 when no such drawable
	 * exists, for example home_audio_5 when there are only four images.
	 */
	public static int getImageId(Context context, String imageName) {     
		return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
	}

	@Override
	public void onPreExecute(ProgressDialog progressDialog) {
		// Sets the text shown in the load task's progress dialog.
		progressDialog.setMessage(getResources().getString(R.string.Loading));
	}

	@Override
	public void modelDidFinishLoad() {
		// A screen destroyed during the load, e.g. by a rotation, plays nothing: the new one does.
		if (!isDestroyed()) {
			loadAudio();
		}
	}

	@Override
	public void modelDidFailLoadWithError() {}

	/* Intent loading management */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Starts the audio when a request sent with INTENT_LOAD_SITE returns RESULT_OK. The zoom
		// transition applies to every result, whatever its request code.
		if (requestCode == INTENT_LOAD_SITE) {
			if (resultCode == RESULT_OK) {
				loadAudio();
			}
		}
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	@Override
	public void onBackPressed() {
		// Back ends the whole process at once instead of finishing only this screen, so the player
		// release and timer cancel in onDestroy do not run.
		System.exit(0);
	}

}
