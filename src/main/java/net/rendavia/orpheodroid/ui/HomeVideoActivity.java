/*
 * Shows a start-up screen for one site. It loads the site through ModelLoadingAsyncTask when
 * needed, then slides four corner images in, grows and spins a play button, and prepares a bundled
 * video on a surface. loadVideo builds the views, a MediaPlayer and a repeating Timer. The surface
 * callback hands the player its display and calls Play_Video, which prepares the asset and sizes
 * the surface to the video's aspect ratio. A press on the play button starts playback, and
 * touching the video or reaching its end opens MenuActivity with the same SiteID and finishes this
 * activity.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.site.Site;

public class HomeVideoActivity extends Activity implements ModelLoadingAsyncTask.IModelLoadingListener {
	private ImageView playButton;
	private ImageView imageTopLeft;
	private ImageView imageTopRight;
	private ImageView imageBotLeft;
	private ImageView imageBotRight;
	private SurfaceView mPreview;
	private Timer timer;
	private SurfaceHolder holder;
	private MediaPlayer mMediaPlayer;
	private String mSiteID;
	/**
	 * True from ACTION_DOWN to ACTION_UP on the play button; while it is set, touches on the video
	 * surface do not open the menu.
	 */
	private boolean playButtonPressed = false;
	/**
	 * Flipped on every timer tick: false picks the pulse and true picks the spin, so ticks
	 * alternate starting with a pulse.
	 */
	boolean rotationAnimation = false;
	/**
	 * Request code that onActivityResult compares against before rebuilding the video screen.
	 */
	private final int INTENT_LOAD_SITE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loading layout shows while the site loads; loadVideo swaps in home_video.
		setContentView(R.layout.loading);

		// The launching intent must carry extras with a SiteID string, and the same ID is
		// forwarded to MenuActivity.
		mSiteID = getIntent().getExtras().getString("SiteID");
		Site mSite = ((OrpheoApplication) getApplicationContext())
				.getMultiSite().getSite(mSiteID);

		mSite.getConf().updateLanguageDisplayed();

		// verify if site is loaded
		if (!mSite.isLoaded()) {

			// While another task loads the site, this one runs after it (tasks run one at a time),
			// finds it loaded and skips it, so one site is never loaded twice.
			ModelLoadingAsyncTask asyncTask = new ModelLoadingAsyncTask(this);
			asyncTask.addListener(this);
			asyncTask.execute(new IModel[] { mSite });

		}
		// Runs only when the site was already loaded; otherwise modelDidFinishLoad calls
		// loadVideo, even when the load ends before this line.
		else
			loadVideo();
	}

	private void loadVideo() {
		setContentView(R.layout.home_video);

		mPreview = (SurfaceView) findViewById(R.id.home_surface);

		playButton = (ImageView) findViewById(R.id.imageViewplayButton);
		imageTopLeft = (ImageView) findViewById(R.id.imageViewTopLeft);
		imageTopRight = (ImageView) findViewById(R.id.imageViewTopRight);
		imageBotLeft = (ImageView) findViewById(R.id.imageViewBotLeft);
		imageBotRight = (ImageView) findViewById(R.id.imageViewBotRight);

		
		// ******************************************************************************
		// Player code
		// ******************************************************************************
		holder = mPreview.getHolder();
		// The player gets its display, and Play_Video runs, only in surfaceCreated, so preparing
		// never happens before a surface exists. A player from an earlier call is released first.
		releaseMediaPlayer();
		// Each loadVideo call makes a fresh player, because releaseMediaPlayer leaves the field
		// null.
		mMediaPlayer = new MediaPlayer();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(new SurfaceHolder.Callback() {

			public void surfaceCreated(SurfaceHolder sHolder) {
				// Keeps the field on the holder the callback received, which is the one given to
				// the player.
				holder = sHolder;
				mMediaPlayer.setDisplay(holder);
				Play_Video(); 
			}

			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {

			}

			public void surfaceDestroyed(SurfaceHolder holder) {

				// Destroy surface holder and release ressources
				releaseMediaPlayer();

			}
		});

		// Touch on video
		mPreview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				
				// Any action counts, so the first event of a touch opens the menu; returning false
				// means later events of that gesture are not delivered here.
				if (!playButtonPressed) {
					Intent intent = new Intent(HomeVideoActivity.this,
							MenuActivity.class);
					intent.putExtra("SiteID", mSiteID);
					startActivity(intent);
					// Finishing keeps this screen off the back stack behind the menu.
					HomeVideoActivity.this.finish();

				}

				return false;
			}
		});

		// ***********************************************************************************************
		// Touch on play button
		// ***********************************************************************************************

		playButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {

				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					playButtonPressed = true;

					// Stops the pulse and spin ticks, which would otherwise restart animations on
					// the hidden button.
					if (timer != null)
						timer.cancel();

					playButton.clearAnimation();
					Animation fadeOut = new AlphaAnimation(1, 0);
					fadeOut.setDuration(800);
					playButton.startAnimation(fadeOut);
					playButton.setVisibility(View.INVISIBLE);
					// Playback begins only here; surfaceCreated only prepares the video.
					mMediaPlayer.start();

				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

					playButtonPressed = false;

				}

				// Returning true keeps the rest of the gesture on this listener, so the ACTION_UP
				// that clears playButtonPressed arrives here.
				return true;
			}
		});

		// **********************************************************************************************************
		// Animations
		// **********************************************************************************************************
		// Top left
		TranslateAnimation translateTL = new TranslateAnimation(-400, 0, 0, 0);
		// Offsets are absolute pixels: each corner image starts 400 px off its place (left, above,
		// below, right in turn) and slides back over 3 s, the length of the button's intro.
		translateTL.setDuration(3000);
		imageTopLeft.startAnimation(translateTL);

		// Top right
		TranslateAnimation translateTR = new TranslateAnimation(0, 0, -400, 0);
		translateTR.setDuration(3000);
		imageTopRight.startAnimation(translateTR);

		// Bot left
		TranslateAnimation translateBL = new TranslateAnimation(0, 0, 400, 0);
		translateBL.setDuration(3000);
		imageBotLeft.startAnimation(translateBL);

		// Bot right
		TranslateAnimation translateBR = new TranslateAnimation(400, 0, 0, 0);
		translateBR.setDuration(3000);
		imageBotRight.startAnimation(translateBR);

		// Play button
		AnimationSet animBut = new AnimationSet(true);
		// Scales from nothing to full size about the button's centre; the set shares one
		// interpolator, and both parts last 3 s so they end together.
		Animation scaleIn = new ScaleAnimation(0, 1, 0, 1,
				ScaleAnimation.RELATIVE_TO_SELF, .5f,
				ScaleAnimation.RELATIVE_TO_SELF, .5f);
		scaleIn.setDuration(3000);
		animBut.addAnimation(scaleIn);

		Animation rotate = new RotateAnimation(0, 360,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		// A repeat count of 0 plays the turn once.
		rotate.setRepeatCount(0);
		rotate.setDuration(3000);
		animBut.addAnimation(rotate);

		playButton.startAnimation(animBut);

		// First tick at 4 s, just after the 3 s intro, then every 2 s, alternating a pulse and a
		// spin. A timer from an earlier call is cancelled first.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// The task runs on the Timer's own thread, so the view work is posted with runOnUiThread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!rotationAnimation) {
							// Pulse: 200 ms to 80 %, and repeatCount 3 with REVERSE gives four
							// passes (down, up, down, up), 800 ms in all, ending at full size.
							Animation anim = new ScaleAnimation(1, 0.8f, 1,
									0.8f, ScaleAnimation.RELATIVE_TO_SELF,
									0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
							anim.setInterpolator(new LinearInterpolator());
							anim.setRepeatCount(3);
							anim.setRepeatMode(Animation.REVERSE);
							anim.setDuration(200);
							playButton.startAnimation(anim);
						} else {
							// Spin: one full turn in 600 ms about the centre.
							Animation anim = new RotateAnimation(0, 360,
									ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
									ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
							anim.setRepeatCount(0);
							anim.setInterpolator(new LinearInterpolator());
							anim.setDuration(600);
							playButton.startAnimation(anim);

						}
						rotationAnimation = !rotationAnimation;

					}

				});

			}
		}, 4000, 2000);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot be rescheduled; when the site is already loaded, onResume
		// reaches loadVideo again and it creates a new one.
		if (timer != null)
			timer.cancel();
		if (playButton != null)
			playButton.clearAnimation();
	}

	// Startup video playing
	private void Play_Video() {
		// Asset file descriptor from Assets folder
		try {
			// openFd works only on assets stored uncompressed; otherwise it throws an IOException,
			// caught below.
			AssetFileDescriptor afd = getAssets().openFd("home.mp4");
			// Offset and length pick the video out of the package file that holds the asset.
			mMediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			// prepare is synchronous, so surfaceCreated returns only once the player is ready or
			// has thrown.
			mMediaPlayer.prepare();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Calculate video ratio
		int screenWidth;
		int videoWidth = mMediaPlayer.getVideoWidth();
		int videoHeight = mMediaPlayer.getVideoHeight();

		// Example: a 1280x720 video gives 0.5625, so on a 1080 px wide screen the surface becomes
		// 1080x607 after the int cast.
		float videoProportion = (float) videoHeight / (float) videoWidth;

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();

		lp.width = screenWidth;
		lp.height = (int) (screenWidth * videoProportion);

		mPreview.setLayoutParams(lp);

		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releasing here leaves the field null, so a later surfaceDestroyed finds nothing
				// to release.
				releaseMediaPlayer();

				Intent intent = new Intent(HomeVideoActivity.this,
						MenuActivity.class);
				intent.putExtra("SiteID", mSiteID);
				startActivity(intent);
				HomeVideoActivity.this.finish();

			}
		});
	}

	private void releaseMediaPlayer() {
		// The null check makes repeat calls harmless, as when surfaceDestroyed follows completion
		// or loadVideo runs before any player exists.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onPreExecute(ProgressDialog progressDialog) {
		// Sets the text of the progress dialog the task shows while the site loads.
		progressDialog.setMessage(getResources()
				.getString(R.string.Loading));

	}

	@Override
	public void modelDidFinishLoad() {
		System.out.println("loadvideo");
		loadVideo();
	}

	@Override
	public void modelDidFailLoadWithError() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == INTENT_LOAD_SITE) {
			if (resultCode == RESULT_OK) {
				loadVideo();
			}
		}

		// Applied for every result, whatever the request code.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

	}

	@Override
	public void onBackPressed() {
		// Ends the whole process instead of only finishing this activity.
		System.exit(0);
	}

}
