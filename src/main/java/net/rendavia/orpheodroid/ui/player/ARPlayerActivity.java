package net.rendavia.orpheodroid.ui.player;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.metaio.tools.io.AssetsManager;
import com.metaio.unifeye.UnifeyeDebug;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;

import java.io.FileNotFoundException;

import net.rendavia.orpheodroid.model.ARextension;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.ui.llatracking.ARViewActivity;

/**
 * Shows the 3D model of one AR POI on its marker. Started with the extras "SiteID" and
 * "PoiCode".
 */
public class ARPlayerActivity extends ARViewActivity
{
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private Poi mPoi;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mPoi = mSite.getData().getPoi(getIntent().getExtras().getInt("PoiCode"));
		setTitle(mPoi.getTitle());
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		addContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.bringToFront();
		
		// The distance slider belongs to the GPS view.
		seekbar_distance_max.setVisibility(View.GONE);
		current_distance_max.setVisibility(View.GONE);
		min_distance_max.setVisibility(View.GONE);
		max_distance_max.setVisibility(View.GONE);
	}
	
	/**
	 * Sets the marker's tracking configuration and loads the model, placed on the marker's
	 * coordinate system with the POI's translation, scale and rotation (degrees per axis).
	 */
	@Override
	protected void loadUnifeyeContents() 
	{
		ARextension ar = mPoi.getARextension();
		String siteDir = mSite.getConf().getSiteDirString();
		
		loadTrackingData(localPath(siteDir + ar.markerPath + ar.markerType));
		
		try
		{
			IUnifeyeMobileGeometry model = loadGeometry(localPath(siteDir + ar.modelRelativePath + ar.modelName));
			
			if (ar.markerMatrixID != null)
			{
				model.setCos(Integer.parseInt(ar.markerMatrixID.trim()));
			}
			if (ar.modelTranslation != null)
			{
				model.setMoveTranslation(ar.modelTranslation);
			}
			if (ar.modelScale != null)
			{
				model.setMoveScale(ar.modelScale);
			}
			if (ar.modelRotation != null)
			{
				model.setMoveRotation(ar.modelRotation);
			}
		}
		catch (FileNotFoundException e)
		{
			UnifeyeDebug.printStackTrace(Log.ERROR, e);
		}
	}
	
	/**
	 * The renderer reads files: a site embedded in the assets is copied out first.
	 */
	private String localPath(String path) 
	{
		if (path.startsWith(ASSET_PREFIX))
		{
			return AssetsManager.getAssetPath(path.substring(ASSET_PREFIX.length()));
		}
		return path;
	}
}
