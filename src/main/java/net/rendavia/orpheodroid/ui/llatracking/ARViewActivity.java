/*
 * Runs the AR renderer through the activity lifecycle: onCreate creates the SDK with the site's
 * key and inflates the overlay, onStart makes a fresh surface whose callbacks drive the rest, and
 * onSurfaceCreated initializes the renderer and calls loadUnifeyeContents only for the first
 * surface, later surfaces only reloading textures. onDrawFrame renders each frame, taps become
 * geometry picks passed to onGeometryTouched, and GPS fixes received between onResume and onPause
 * go to the sensors manager as a manual location.
 */
package net.rendavia.orpheodroid.ui.llatracking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.metaio.tools.io.AssetsManager;
import com.metaio.unifeye.UnifeyeDebug;
import com.metaio.unifeye.UnifeyeSensorsManager;
import com.metaio.unifeye.UnifeyeSurfaceView;
import com.metaio.unifeye.ndk.ERENDER_SYSTEM;
import com.metaio.unifeye.ndk.IUnifeyeMobileAndroid;
import com.metaio.unifeye.ndk.IUnifeyeMobileCallback;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;
import com.metaio.unifeye.ndk.LLACoordinate;

import java.io.FileNotFoundException;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Base of the AR screens: the renderer on a surface view under an overlay (mainLayout) with a
 * progress view and a distance slider. Subclasses load their contents once the surface exists,
 * and add mainLayout to the window themselves in onStart.
 */
public abstract class ARViewActivity extends Activity implements UnifeyeSurfaceView.Callback, View.OnTouchListener, LocationListener
{
	/**
	 * Site named by the "SiteID" extra.
	 */
	protected Site mSite;

	protected IUnifeyeMobileAndroid mMobileSDK;
	protected UnifeyeSensorsManager mSensorsManager;
	protected UnifeyeSurfaceView mUnifeyeSurfaceView;
	/**
	 * Set on each surface creation from getMobileSDKCallbackHandler; null when the subclass
	 * supplies none.
	 */
	protected IUnifeyeMobileCallback mHandler;

	/**
	 * Handler of the UI thread.
	 */
	protected Handler activityHandler = new Handler(Looper.getMainLooper());

	/**
	 * True once the renderer is initialized and the contents loaded.
	 */
	protected boolean rendererInitialized = false;

	/**
	 * Coordinate system tracked in the last frame, -1 if none.
	 */
	protected int mDetectedCosID = -1;

	protected ViewGroup mainLayout;
	protected View progress;
	protected SeekBar seekbar_distance_max;
	protected TextView current_distance_max;
	protected TextView min_distance_max;
	protected TextView max_distance_max;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) 
		{
			// Restores the flag that onSaveInstanceState stored under the same key.
			rendererInitialized = savedInstanceState.getBoolean("RendererInitialized", false);
		}
		
		// The SiteID extra is required; the site is looked up through the application's
		// getMultiSite().
		String siteID = getIntent().getExtras().getString("SiteID");
		mSite = ((OrpheoApplication) getApplicationContext()).getMultiSite().getSite(siteID);
		
		AssetsManager.initialize(this);
		mMobileSDK = new IUnifeyeMobileAndroid(mSite.getConf().getMetaioKey());
		mSensorsManager = new UnifeyeSensorsManager(this);
		
		// Inflated without a parent, so it is not shown until a subclass adds it; onCreate only
		// keeps references to its views.
		mainLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_ar, null);
		progress = mainLayout.findViewById(R.id.ar_progress);
		seekbar_distance_max = (SeekBar) mainLayout.findViewById(R.id.ar_seekbar);
		current_distance_max = (TextView) mainLayout.findViewById(R.id.ar_current_distance_max);
		min_distance_max = (TextView) mainLayout.findViewById(R.id.ar_min_distance_max);
		max_distance_max = (TextView) mainLayout.findViewById(R.id.ar_max_distance_max);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// A new surface on every start. setContentView drops the previous surface and overlay
		// from the window, so the subclass can add mainLayout again.
		UnifeyeSurfaceView surfaceView = new UnifeyeSurfaceView(this);
		surfaceView.registerCallback(this);
		surfaceView.setOnTouchListener(this);
		setContentView(surfaceView);
		// Kept for onSurfaceCreated, which reads its size; onSurfaceDestroyed clears it.
		mUnifeyeSurfaceView = surfaceView;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Asks for GPS fixes at most every 1000 ms and every 1 metre of movement, delivered to
		// onLocationChanged; removeUpdates in onPause stops them while paused.
		try
		{
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
		}
		catch (RuntimeException e)
		{
			// No permission or no GPS: the location stays where it is.
			UnifeyeDebug.printStackTrace(Log.WARN, e);
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{
		savedInstanceState.putBoolean("RendererInitialized", rendererInitialized);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Loads the tracking configuration and geometries; called once, when the first surface is
	 * created.
	 */
	protected abstract void loadUnifeyeContents();
	
	/**
	 * Called when a touch lifts over a geometry.
	 */
	protected void onGeometryTouched(IUnifeyeMobileGeometry geometry) 
	{
	}
	
	/**
	 * Loads the model file at this path.
	 */
	protected IUnifeyeMobileGeometry loadGeometry(String modelPath) throws FileNotFoundException
	{
		// Turns the SDK's null result into an exception so callers need no null check.
		IUnifeyeMobileGeometry geometry = mMobileSDK.loadGeometry(modelPath);
		if (geometry == null)
		{
			throw new FileNotFoundException("Could not load the model at: " + modelPath);
		}
		return geometry;
	}
	
	/**
	 * Sets the tracking configuration file at this path; false if it could not be used.
	 */
	protected boolean loadTrackingData(String trackingDataPath)
	{
		boolean result = mMobileSDK.setTrackingData(trackingDataPath);
		UnifeyeDebug.log("Tracking data " + trackingDataPath + " loaded: " + result);
		return result;
	}
	
	/**
	 * Receiver of the renderer's events; none by default.
	 */
	protected IUnifeyeMobileCallback getMobileSDKCallbackHandler() 
	{
		return null;
	}
	
	public IUnifeyeMobileAndroid getMobileSDK() 
	{
		return mMobileSDK;
	}
	
	@Override
	public void onSurfaceCreated()
	{
		try
		{
			// The renderer is built once, at the surface's size with OpenGL ES 2.0, and
			// loadUnifeyeContents runs right after it; the flag is set only if both succeed, so
			// after a failure the next surface tries again.
			if (!rendererInitialized)
			{
				mMobileSDK.initializeRenderer(mUnifeyeSurfaceView.getWidth(), mUnifeyeSurfaceView.getHeight(), ERENDER_SYSTEM.ERENDER_SYSTEM_OPENGL_ES_2_0);
				loadUnifeyeContents();
				rendererInitialized = true;
			}
			else
			{
				// Later surfaces keep the renderer and contents and only load their textures
				// again.
				mMobileSDK.reloadTextures();
			}
			
			// Audio and the callback handler are registered on every surface creation, including
			// the first.
			mMobileSDK.registerAudioCallback(mUnifeyeSurfaceView.getUnifeyeAudioRenderer());
			mHandler = getMobileSDKCallbackHandler();
			if (mHandler != null)
			{
				mMobileSDK.registerCallback(mHandler);
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not rethrown, and the progress view is hidden anyway.
			UnifeyeDebug.printStackTrace(Log.ERROR, e);
		}
		
		// Posted to the main looper because views may only be changed on the UI thread.
		activityHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				progress.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onSurfaceChanged()
	{
	}
	
	@Override
	public void onSurfaceDestroyed()
	{
		// Cleared so no stale surface is used; onStart sets the next one.
		mUnifeyeSurfaceView = null;
	}
	
	@Override
	public void onDrawFrame()
	{
		// Called by the surface view for every frame.
		mMobileSDK.render();
	}
	
	@Override
	public void onScreenshot(Bitmap bitmap)
	{
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		// A finger lift picks the geometry under it.
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			IUnifeyeMobileGeometry geometry = mMobileSDK.getGeometryFromScreenCoordinates((int) event.getX(), (int) event.getY(), true);
			if (geometry != null)
			{
				onGeometryTouched(geometry);
			}
		}
		// Consuming every event, including ACTION_DOWN, is what lets the later ACTION_UP reach
		// this listener.
		return true;
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
		// Starts from the manager's current coordinate so its other fields are kept, and replaces
		// only latitude and longitude.
		LLACoordinate lla = mSensorsManager.getLocation();
		lla.setLatitude(location.getLatitude());
		lla.setLongitude(location.getLongitude());
		mSensorsManager.setManualLocation(lla);
	}
}
