/*
 * Shows the points of interest of one site as a cover-flow strip. onCreate resolves the site from
 * the "SiteID" extra and loads either the site's root POIs or the visible children of the
 * "RootPoi" entry into mPois. That list backs the image adapter and all three item listeners, so a
 * cover-flow position is always an index into mPois. A tap opens the player intent for that POI, a
 * selection puts its title in the window title, and a long press shows the title as a toast. When
 * the configuration changes to anything other than landscape, the activity finishes with
 * RESULT_OK.
 */
package net.rendavia.orpheodroid.ui.coverflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class PoiCoverFlowActivity extends Activity
{
	private List<Poi> mPois;
	private int mRootPoi;
	private Site mSite;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		String siteID = getIntent().getExtras().getString("SiteID");
		// -1 means no parent was passed, and the branch below then lists the site's root POIs
		// instead of a POI's children.
		mRootPoi = getIntent().getExtras().getInt("RootPoi", -1);		
		mSite = ((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(siteID);
		
		// requestWindowFeature has to run before setContentView below, because Android rejects
		// window features once content has been set.
		if(!mSite.getConf().isSiteDisplayTitleCoverflow()){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		context = this;

		setContentView(R.layout.coverflow);  

		if(mRootPoi == -1){
			mPois = mSite.getData().getRootPois();
		}
		else{
			// Hidden children are dropped only in this branch; the root list is used exactly as
			// getRootPois returns it.
			mPois = new ArrayList<Poi>();
			List<Poi> poisTemp = mSite.getData().getPoi(mRootPoi).getChildren();

			for(int i = 0; i < poisTemp.size(); i++){
				if(!poisTemp.get(i).isHidden()) mPois.add(poisTemp.get(i));
			}
		}
		CoverFlow coverFlow;

		coverFlow = (CoverFlow) findViewById(R.id.coverflow);

		// The reflecting adapter wraps ResourceImageAdapter, whose getCount is mPois.size(), so
		// the positions it reports line up with mPois.
		BaseAdapter coverImageAdapter =  new ReflectingImageAdapter(new ResourceImageAdapter());

		coverFlow.setAdapter(coverImageAdapter);
		coverFlow.setSelection(0, true);
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Poi poi = mPois.get(position);        	    	
				
				Intent intent = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
				
				// The factory can return null for a POI, and then the tap does nothing.
				if(intent != null){
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				}
			}
		});

		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Poi poi = mPois.get(position);
				setTitle(poi.getTitle());
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
				setTitle("");
			}
		});	
		
		coverFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
					long id) 
			{

				Poi poi = mPois.get(position);
				Toast.makeText(context , poi.getTitle(), Toast.LENGTH_SHORT).show();

				// Returning false leaves the long press unconsumed by this listener.
				return false;
			}
		});		
	}
	
	@Override
    protected void onStart()
    {
    	super.onStart();
    	
    	// Analytics only for non-debuggable builds
    	if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
    	{
    		EasyTracker.getInstance().activityStart(this);
    		EasyTracker.getTracker().trackView("Coverflow");
    	}
    }
	
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	// Same build check as onStart, so activityStop is only called when activityStart was.
    	if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
    	{
    		EasyTracker.getInstance().activityStop(this);
    	}
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
	}

	public class ResourceImageAdapter extends AbstractCoverFlowImageAdapter 
	{
		/**
		 * Filled by createBitmap with weak references, so entries do not by themselves keep
		 * decoded bitmaps in memory.
		 */
		private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();

		public ResourceImageAdapter() 
		{
			notifyDataSetChanged();
		}

		public synchronized int getCount() 
		{ 	
			return mPois.size();
		}

		/**
		 * Tries three sources in order and moves on whenever the previous one gives null: the
		 * embedded resource or the site's thumbnails/coverflow file, then a thumbnail file next to
		 * the POI's relative path, then a built-in drawable chosen by POI type.
		 */
		protected Bitmap createBitmap(int position) 
		{
			Poi poi = mPois.get(position);

			Bitmap bitmap = null;

			SiteConf conf = mSite.getConf();

			String filename = null;
			boolean retry = true;
			BitmapFactory.Options options;

			if(conf.hasEmbeddedData())
			{
				// Dots in the filename become underscores, so "intro.jpg" is looked up as
				// "intro_jpg_coverflowthumbnail.png".
				String coverflowFilename = poi.getFilename().replace('.', '_') + "_coverflowthumbnail.png"; 
				bitmap = conf.resourceBitmap(coverflowFilename, poi.getRelativePath());
			}
			else
			{
				filename = mSite.getConf().getSiteDirString() + "thumbnails/coverflow/" + poi.getImageFilename();
				File file = new File(filename);
				if(file.exists())
				{
					retry = true;
					options = new BitmapFactory.Options();
					// Decoding starts at half width and height; each OutOfMemoryError doubles the
					// factor (2, 4, 8, ...) and retries. A normal return ends the loop even when
					// decodeFile yields null.
					options.inSampleSize = 2;
					
					while(retry)
					{
						try
						{
							bitmap = BitmapFactory.decodeFile(filename, options);
							retry = false;
						}catch(OutOfMemoryError e)
						{
							options.inSampleSize *= 2;
							Log.w("PoiCoverFlow", "Failed to load image, try with sample size = " + options.inSampleSize);
						}
					}
				}
			}

			// Also reached after the embedded-data branch, and there is no exists() check here, so
			// a missing file just leaves bitmap null for the drawable fallback.
			if(bitmap == null) {
				filename = mSite.getConf().getSiteDirString() + poi.getRelativePath() + poi.getFilename() + "_coverflowthumbnail.png";

				retry = true;
				options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				
				while(retry)
				{
					try
					{
						bitmap = BitmapFactory.decodeFile(filename, options);
						retry = false;
					}catch(OutOfMemoryError e)
					{
						options.inSampleSize *= 2;
						Log.w("PoiCoverFlow", "Failed to load image, try with sample size = " + options.inSampleSize);
					}
				}
			}

			if(bitmap == null) {
				int id = 0;
				// The built-in placeholder depends only on the POI type, with EMPTY shown as the
				// list thumbnail.
				switch(poi.getType())
				{
				case AUDIO:
					id = R.drawable.thumbnail_audio;
					break;
				case VIDEO:
					id = R.drawable.thumbnail_video;
					break;
				case HTML:
					id = R.drawable.thumbnail_html;
					break;
				case TEXT:
					id = R.drawable.thumbnail_text;
					break;
				case GAME:
					id = R.drawable.thumbnail_game;
					break;
				case EMPTY:
					id = R.drawable.thumbnail_list;
					break;
				}
				
				Log.v("CoverFlowActivity", "Create bitmap " + id);
				bitmap = BitmapFactory.decodeResource( getResources(), id );
				Log.v("CoverFlowActivity", "Bitmap " + bitmap);
			}
			bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
			return bitmap;
		}

		
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Portrait or any other non-landscape orientation closes the screen and hands
            // RESULT_OK back to the caller.
            if(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE){
                    setResult(Activity.RESULT_OK);
                    finish();
            }
    }
}
