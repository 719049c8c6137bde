/*
 * Shows site waypoints as labelled image billboards in a GPS and compass augmented-reality view,
 * and lets the user pick one to play its POI. onStart keeps only waypoints whose POI code matches
 * a PoiLink on some map tag. When the render surface is first created, loadUnifeyeContents builds
 * one billboard per kept waypoint. onDrawFrame then redraws each label's distance text whenever
 * the location or the distance slider has raised needToUpdateDraw, and hides points beyond the
 * slider limit. The lists mWaypoints, myPOIs and myPOIsDistance are read by the same index
 * throughout, and touching a billboard maps it back through that index to its POI.
 */
package net.rendavia.orpheodroid.ui.llatracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.metaio.tools.io.AssetsManager;
import com.metaio.unifeye.UnifeyeDebug;
import com.metaio.unifeye.ndk.ECOLOR_FORMAT;
import com.metaio.unifeye.ndk.ERENDER_SYSTEM;
import com.metaio.unifeye.ndk.IUnifeyeBillboardGroup;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;
import com.metaio.unifeye.ndk.ImageStruct;
import com.metaio.unifeye.ndk.LLACoordinate;
import com.metaio.unifeye.ndk.PoseVector;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Waypoint;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.map.TagLink;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * The SDK handle, the sensors manager, the site model and the distance views used below are not
 * declared here, so they come from ARViewActivity.
 */
public class GPSLocationBasedActivity extends ARViewActivity 
{
/**
 * Defines your tracking configuration for LLA objects.
 */
private final String mTrackingDataFileName = "TrackingData_GPSCompass.xml";

/**
 * Billboard group displayed in AR
 */
private IUnifeyeBillboardGroup mBillboardGroup;

/**
 * Waypoints that get a billboard. After loadUnifeyeContents, entry i belongs to myPOIs entry i and
 * myPOIsDistance entry i.
 */
private List<Waypoint> mWaypoints = new ArrayList<Waypoint>();
Poi poi;
AlertDialog.Builder alertbox ;
/**
 * Written from the slider and location callbacks and read and cleared in onDrawFrame. Being
 * volatile, a write is seen by whichever thread runs the frame callback.
 */
private volatile boolean needToUpdateDraw = false;

/**
 * Slider state in meters: the current cut-off distance and the fixed range that slider progress is
 * scaled across.
 */
protected int currentDistance_max = 500;
protected int minDistance_max = 0;
protected int maxDistance_max = 10000;

/**
 * One billboard per kept waypoint. Each is named with its index as a string, and that name is
 * reused when its texture is replaced.
 */
protected List<IUnifeyeMobileGeometry> myPOIs;
/**
 * Last distance in meters drawn on each billboard's label. It starts at 0 and is compared with new
 * distances to decide whether a redraw is needed.
 */
private List<Integer> myPOIsDistance;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    
        // Keeps the renderer flag across recreation, so that onSurfaceCreated reloads textures
        // instead of initialising the renderer again.
        if (savedInstanceState != null && savedInstanceState.containsKey("RendererInitialized")) 
        {
            rendererInitialized = savedInstanceState.getBoolean("RendererInitialized");
        }
        
        // The AR view is used only in landscape; in portrait the activity closes as soon as it is
        // created.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        	this.finish();
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	// Gathers the tags of every map so that each waypoint can be checked against all of them.
    	List <Map> myMaps = mSite.getMaps().getAllMaps();
    	List <Tag> myTags = new ArrayList<Tag>();
    	
    	for(int i=0; i < myMaps.size(); i++)
		{
    		myTags.addAll(myMaps.get(i).getTags());
		}
    	
    	//Waypoints found
    	List <Waypoint> waypoints = mSite.getWaypoints().getListWaypoints();
    	mWaypoints = new ArrayList<Waypoint>();
    	
    	//Find those with a "dedicated" marker
		for(int i=0; i < waypoints.size(); i++)
		{
			// A waypoint is added once for each tag whose PoiLink matches its POI code, so the
			// same waypoint can appear more than once.
			for(int j=0; j < myTags.size(); j++)
			{
				TagLink tl = myTags.get(j).getLink();
				if( tl instanceof PoiLink)
				{
					PoiLink pl = (PoiLink) tl;
					if(waypoints.get(i).getPoiCode() == pl.getPoi())
					{
						mWaypoints.add(waypoints.get(i));
					}
				}
			}
		}
		
		//Display the remaining waypoints
    	System.out.println("size = "+mWaypoints.size());
		
    	// Overlays the inherited control layout over the whole screen and raises it above the
    	// camera view.
    	addContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.FILL_PARENT));
    	mainLayout.bringToFront();
    	
    	
		this.current_distance_max.setText("Distance: <" +String.valueOf(this.currentDistance_max) + "m");
		this.min_distance_max.setText(String.valueOf(this.minDistance_max) + "m");
		this.max_distance_max.setText(String.valueOf(this.maxDistance_max) + "m");
		// The slider position is a percentage of the range. With the defaults it is
		// 500*100/(10000-0) = 5.
		seekbar_distance_max.setProgress(this.currentDistance_max*100/(maxDistance_max-minDistance_max));
		
        seekbar_distance_max.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
            	// Turns the percentage back into meters, for example progress 5 gives 10000*5/100
            	// = 500 m. The minimum is not added, which gives the right value only while it
            	// stays 0.
            	currentDistance_max = ((maxDistance_max-minDistance_max)*progress/100);
            	
        		current_distance_max.setText("Distance: <" +String.valueOf(currentDistance_max) + "m");
            	
            	// The new limit takes effect on the next frame rather than here.
            	needToUpdateDraw = true;
            }

            public void onStartTrackingTouch(SeekBar seekBar) 
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar) 
            {
            }
         });
    }
    
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() 
    {
    	super.onBackPressed();
    	this.finish();
    }
    

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) 
    {
        savedInstanceState.putBoolean("RendererInitialized", rendererInitialized);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDrawFrame() 
    {
        // Locations changed
    	LLACoordinate location = mSensorsManager.getLocation();
    	
    	// Label and visibility work runs only after a location change, a slider move or the
    	// initial load, not on every frame.
    	if(needToUpdateDraw)
    	{
    		// Cleared before the pass, so a request made while it runs gets a pass of its own.
    		needToUpdateDraw = false;
    		int distance =0;
    		// Resets every billboard's visibility against the current limit, using the last stored
    		// distance. This also covers points whose label is not redrawn below.
    		for(int k=0; k< myPOIs.size(); k++)
    		{
    			myPOIs.get(k).setVisible(true);
    			// Visibility is judged first on the last stored distance; a redraw below sets it
    			// again from the distance it computes.
    			if(myPOIsDistance.get(k).intValue() >= currentDistance_max)
    			{
    				myPOIs.get(k).setVisible(false);
    			}
    		}
    		
        	for(int i=0; i < mWaypoints.size(); i++)
        	{
        		// Copies altitude and accuracy from the current fix; latitude and longitude are
        		// replaced with the waypoint's own before the billboard is moved.
        		LLACoordinate tempLoc = new LLACoordinate(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());	
        		distance =0;
        		try{
            		// If reading the waypoint position throws NumberFormatException, the distance
            		// stays 0 for this pass.
            		distance = (int) gps2m(mWaypoints.get(i).getPosition().getLatitude(), mWaypoints.get(i).getPosition().getLongitude(), location.getLatitude(), location.getLongitude());
        		} catch (NumberFormatException nfe) {	        		
	        		nfe.printStackTrace();	
        		}
        		
        		int delta = 0;
        		
        		// The redraw threshold grows with distance, so far points are not repainted for
        		// small changes: 50 m from 1 km on, 20 m from 500 m on, otherwise 1 m.
        		if(distance>=1000)
        		{
        			delta = 50;
        		}
        		else if(distance >= 500)
        		{
        			delta = 20;
        		}
        		else
        		{
        			delta =1;
        		}
        		
        		// Index i must refer to the same point in mWaypoints, myPOIs and myPOIsDistance. A
        		// label is redrawn only if the distance has moved by more than delta and either the
        		// point is visible with its last drawn distance inside the slider limit, or its new
        		// distance is inside the limit; the point then shows if the new distance is. For
        		// example, at 1200 m with 1180 stored, the change of 20 is not above 50, so nothing
        		// is redrawn.
        		if(Math.abs(myPOIsDistance.get(i).intValue()-distance) > delta && (myPOIsDistance.get(i).intValue() < currentDistance_max && myPOIs.get(i).getIsVisible() || distance < currentDistance_max))
        		{
        			myPOIs.get(i).setVisible(distance < currentDistance_max);
        			// Decoded resource bitmaps can be immutable. The ARGB_8888 copy is mutable, so
        			// a Canvas can draw on it and its pixels match the four bytes per pixel read
        			// below.
        			Bitmap textureTemp = BitmapFactory.decodeResource(getResources(), R.drawable.ar_bubble_big);
    	            Bitmap texture = textureTemp.copy(Bitmap.Config.ARGB_8888, true);
    	            textureTemp.recycle();
    	            
    	            //replace old value
    	            myPOIsDistance.set(i,distance);
    	            
    	            //DRAW
    	     		drawTexture(texture, i,location, distance);
    	     		
            		//LOAD
    	     		ByteBuffer buffer =ByteBuffer.allocate(texture.getWidth() * texture.getHeight() * 4);
    	     		// The buffer holds width*height*4 bytes, one int per ARGB_8888 pixel, so the
    	     		// whole bitmap fits.
    	     		texture.copyPixelsToBuffer(buffer);
    	            ImageStruct image = new ImageStruct(buffer.array(), texture.getWidth(), texture.getHeight(), ECOLOR_FORMAT.ECF_A8R8G8B8, true);
    	            // Replaces the texture under the billboard's own index name, so the SDK
    	            // updates the existing billboard instead of creating a new one.
    	            myPOIs.get(i).setTexture(myPOIs.get(i).getName(), image, true);
    	            
    	            //POSITION
    	            tempLoc.setLatitude(mWaypoints.get(i).getPosition().getLatitude());
            		tempLoc.setLongitude(mWaypoints.get(i).getPosition().getLongitude());
            		myPOIs.get(i).setMoveTranslationLLA(tempLoc);	

    	            // The pixels already sit in the byte array handed to the SDK, so the bitmap
    	            // can be freed now.
    	            texture.recycle();
    	            
        		}
        	}
    	}

        try
        {
	        // Rendering and tracking checks run every frame, whether or not labels were updated.
	        // Any exception from them is swallowed, so a single frame's failure does not stop
	        // later frames.
	        mMobileSDK.render();

	        // Check if a COS is registered for first time
	        PoseVector poses = mMobileSDK.getValidTrackingValues();
	        // Records the coordinate system of the first valid pose and logs only when it changes;
	        // -1 marks that none is tracked.
	        if (poses.size() > 0) 
	        {
	            // Valid tracking value found
	            int cosID = poses.get(0).getCosID();
	            if (cosID != mDetectedCosID) 
	            {
                    UnifeyeDebug.log("detected " + cosID);
	                mDetectedCosID = cosID;
	            }
	        }
	        else 
	        {
	            mDetectedCosID = -1;
	        }
        }
        catch(Exception e)
        {}
    }
    

    /**
     * Loads all required components, e.g. tracking data and 3D models.
     * Overrides the method from {@link ARViewActivity}.
     */
    @Override
    protected void loadUnifeyeContents() 
    {
    	myPOIs = new ArrayList<IUnifeyeMobileGeometry>();
    	myPOIsDistance = new ArrayList<Integer>();
    	
        // Load our tracking configuration
        loadTrackingData(mTrackingDataFileName);
        
        // Every waypoint billboard is added to this group, which the SDK lays out as a set.
        mBillboardGroup = mMobileSDK.createBillboardGroup(580f,800f);
        mBillboardGroup.setBillboardExpandFactors(0.8f, 3, 10);
        
		mMobileSDK.setRendererClippingPlaneLimits(10f, 20000000.0f);
		mMobileSDK.setLLAObjectRenderingLimits(10, 10000);		
        
        // Get a debug location for viewing virtual geometry
        LLACoordinate location = mSensorsManager.getLocation();
        
        // A configured site position replaces the sensor fix as the manual location, so all
        // distances are measured from that fixed point.
        if(mSite.getConf().isSiteUserPositionEnabled())
        {
        	location.setLatitude(mSite.getConf().getSiteUserPositionLatitude());
        	location.setLongitude(mSite.getConf().getSiteUserPositionLongitude());
        	mSensorsManager.setManualLocation(location);
        }
        else
        {
        	mSensorsManager.setManualLocation(location);
        }
        
        // Builds one billboard per waypoint. Its label is drawn with the distance from the
        // location chosen above, using the same texture steps as onDrawFrame.
        for(int i=0; i < mWaypoints.size(); i++)
    	{
    		System.out.println("add ipooii "+mWaypoints.get(i).getPosition().getLongitude());
    		System.out.println("add ipooii "+mWaypoints.get(i).getPosition().getLatitude());
    		try
    		{
	    		LLACoordinate tempLoc = new LLACoordinate(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());	
	    		System.out.println("tempLoc = "+tempLoc.getLatitude()+" / "+tempLoc.getLongitude());
	    		
	    		Bitmap textureTemp = BitmapFactory.decodeResource(getResources(), R.drawable.ar_bubble_big);
	            Bitmap texture = textureTemp.copy(Bitmap.Config.ARGB_8888, true);
	            textureTemp.recycle();
	            int distance =0;
	            try{
	            	distance = (int) gps2m(mWaypoints.get(i).getPosition().getLatitude(), mWaypoints.get(i).getPosition().getLongitude(), tempLoc.getLatitude(), tempLoc.getLongitude());
	            } catch (NumberFormatException nfe) {	        		
		        	nfe.printStackTrace();	
	            }
	            System.out.println("distance = "+distance);
    	     	drawTexture(texture,i,location, distance);
	            ByteBuffer buffer =ByteBuffer.allocate(texture.getWidth() * texture.getHeight() * 4);
    	     	texture.copyPixelsToBuffer(buffer);
                ImageStruct image = new ImageStruct(buffer.array(), texture.getWidth(), texture.getHeight(), ECOLOR_FORMAT.ECF_A8R8G8B8, true);
	                
                // The billboard is named with the waypoint index as a string; onDrawFrame and
                // touch handling find it again through that index.
                IUnifeyeMobileGeometry tempGeometry = mMobileSDK.loadImageBillboard(""+i, image);
	            texture.recycle();
	                
	            if (tempGeometry != null) 
	            {
	                tempGeometry.setName(""+i);
	                // Set geometry to a LLA position        		
	                tempLoc.setLatitude(mWaypoints.get(i).getPosition().getLatitude());
	            	tempLoc.setLongitude(mWaypoints.get(i).getPosition().getLongitude());
	        		
	                // Place our POI at a GPS location
	                tempGeometry.setMoveTranslationLLA(tempLoc);
	                tempGeometry.setLLALimitsEnabled(true);
	                    
	                mBillboardGroup.addBillboard(tempGeometry);	
	                    
	                myPOIs.add(tempGeometry);
	                // A stored distance of 0 means the first update pass redraws any point more
	                // than 1 m away whose new distance is within the limit.
	                myPOIsDistance.add(0);
	            }
	            else
	            {
	                // No billboard: the waypoint goes too, so that the lists keep their indices.
	                mWaypoints.remove(i--);
	            }
    		}
    		catch(Exception e)
    		{
    			UnifeyeDebug.printStackTrace(Log.ERROR, e);
    		}

    	}
        
		// Forces the first distance and visibility pass on the next frame, without waiting for a
		// location change.
		needToUpdateDraw = true;
    	System.out.println("load content ok");
    }
    
    /**
     * Writes the POI title and a distance line onto the bubble bitmap in white, centred
     * horizontally. Text starts at mid-height, with later lines further down.
     */
    private void drawTexture(Bitmap texture, int i, LLACoordinate location, int distance) 
    {
		// Draw text
        TextPaint paintText = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paintText.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        paintText.setTextSize(33);
        paintText.setTextAlign(Paint.Align.CENTER);

        Canvas c = new Canvas(texture);
        Poi tempPoi = mSite.getData().getPoi(mWaypoints.get(i).getPoiCode());
        String title = tempPoi.getTitle();

        // Long titles are cut by character count, not by word. For 61 characters the pieces are
        // 0-20, 20-40 and 40-61, drawn 30 px apart; the last piece takes the remainder.
        if(title.length()>50)
        {
        	c.drawText(""+title.substring(0, title.length()/3), texture.getWidth()/2,(texture.getHeight()/2), paintText);
        	c.drawText(""+title.substring((title.length()/3)*1, (title.length()/3)*2), texture.getWidth()/2,(texture.getHeight()/2)+30, paintText);                
        	c.drawText(""+title.substring((title.length()/3)*2, (title.length()/1)*1), texture.getWidth()/2,(texture.getHeight()/2)+60, paintText);                
        }
        else if(title.length()>25)
        {
        	// For 26 to 50 characters the title splits in two halves; for 40 characters that is
        	// 0-20 and 20-40.
        	c.drawText(""+title.substring(0, title.length()/2), texture.getWidth()/2,(texture.getHeight()/2), paintText);                
        	c.drawText(""+title.substring(title.length()/2, title.length()), texture.getWidth()/2,(texture.getHeight()/2)+30, paintText);
        }
        else
        {
        	c.drawText(""+title, texture.getWidth()/2,(texture.getHeight()/2), paintText);
        }
        
        paintText = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paintText.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        paintText.setTextSize(40);
        paintText.setTextAlign(Paint.Align.CENTER);
        
        // A latitude or longitude of exactly 0 is taken as no position yet, and "calc..." is shown
        // instead of the distance.
        if(location.getLatitude() != 0 && location.getLongitude() != 0)
        {
	        c.drawText(distance+" m", texture.getWidth()/2,(texture.getHeight()/2)+110, paintText);
        }
        else
        {
	     	c.drawText("calc...", texture.getWidth()/2,(texture.getHeight()/2)+110, paintText);
        }
	}
   
    @Override
    protected void onGeometryTouched(IUnifeyeMobileGeometry geometry) 
    {
    	for(int i=0; i < myPOIs.size(); i++)
		{
			// The touched geometry is matched by position in myPOIs, and the same index gives the
			// waypoint and its POI.
			if(geometry.equals(myPOIs.get(i)))
			{
				// Kept in a field because the dialog listener reads it later, when a button is
				// pressed.
				poi = mSite.getData().getPoi(mWaypoints.get(i).getPoiCode());
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
			    {
				    @Override
				    public void onClick(DialogInterface dialog, int which) 
				    {
						switch (which)
						{
						    case DialogInterface.BUTTON_POSITIVE:
								Intent intent = ((OrpheoApplication) getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);	
								// The player factory may return no intent for this POI; nothing is
								// started then.
								if(intent != null)
								{
									startActivity(intent);
								}
								break;
		
						    case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						    default:
						        break;
						}
					}
			    };
				
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage(getResources().getString(R.string.AR_Dialog_confirmPlay)+"\n"+poi.getTitle()+" ("+poi.getType()+")").setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener).setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener).show();				
			}	
		}
    }
    
    @Override
    protected IUnifeyeMobileGeometry loadGeometry(String modelFileName) throws FileNotFoundException
    {
    	// A missing asset gives FileNotFoundException, while an asset the SDK fails to load gives
    	// RuntimeException.
    	String filepath = AssetsManager.getAssetPath(modelFileName);
    			
        // Load geometry
        if (filepath != null)
        {
        	IUnifeyeMobileGeometry loadedGeometry = mMobileSDK.loadGeometry(filepath);
        	if (loadedGeometry != null)
        	{
            	return loadedGeometry;
        	}
        	else
        		throw new RuntimeException("Could not load the model file named " + modelFileName);
        }
        else
            throw new FileNotFoundException(
                    "Could not find the model named '" + modelFileName + "' at: " + filepath);
    }
    
    @Override
    protected boolean loadTrackingData(String trackingDataFileName)
    {
        // Load our tracking configuration
    	String filepathTracking = AssetsManager.getAssetPath(trackingDataFileName);
        // The SDK result is returned and logged; loadUnifeyeContents does not check it.
        boolean result = mMobileSDK.setTrackingData(filepathTracking);
        UnifeyeDebug.log(Log.ASSERT, "Tracking data loaded: " + result);
        return result;
    }
  
	@Override
	public void onLocationChanged(Location loc) 
	{
		if (mSensorsManager != null)
        {
			// Get current location
    		LLACoordinate location = mSensorsManager.getLocation();
    		
    		// With a configured site position, GPS updates never move the user; the fixed point is
    		// written again on every callback.
    		if(mSite.getConf().isSiteUserPositionEnabled())
    		{
    			location.setLatitude(mSite.getConf().getSiteUserPositionLatitude());
           		location.setLongitude(mSite.getConf().getSiteUserPositionLongitude());
               	mSensorsManager.setManualLocation(location);
    		}
    		else
    		{
           		location.setLatitude(loc.getLatitude());
           		location.setLongitude(loc.getLongitude());
               	mSensorsManager.setManualLocation(location);
    		}
           	
    		// When the site configuration asks for it, every update shows the position in use as a
    		// short toast.
    		if(mSite.getConf().isSiteUserPositionDisplayed())
           		Toast.makeText(getApplicationContext(),
                   		"location lat = "+location.getLatitude()+"  long = "+location.getLongitude() , Toast.LENGTH_SHORT).show();
          	
           	// The new position is applied on the next frame, through the same flag the slider
           	// uses.
           	needToUpdateDraw = true;
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// Do nothing
	}
	
	@Override
	public void onProviderEnabled(String provider) 
	{ 
		// Do nothing
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{ 
		// Do nothing
	}
	
	
	/**
	 * Great-circle distance in meters between two points given in degrees.
	 */
	private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) 
	{	
		// Each coordinate is divided by this constant before the trigonometric functions are
		// applied.
		double radLat_new = lat_a/57.294002532958984;
		double radLng_new = lng_a/57.294002532958984;
		double radLat = lat_b/57.294002532958984;
		double radLng = lng_b/57.294002532958984;
		// v is the dot product of the two points as unit vectors on a sphere, that is, the cosine
		// of the angle between them; identical points give 1.
		double v = Math.cos(radLat_new) * Math.cos(radLng_new) * Math.cos(radLat) * Math.cos(radLng) +
				Math.cos(radLat_new) * Math.sin(radLng_new) * Math.cos(radLat) * Math.sin(radLng) +
				Math.sin(radLat_new) * Math.sin(radLat);
		double dist= Math.acos(v);
	    // The angle from acos is scaled by this constant to give the distance returned.
	    return 6366000 * dist;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Only a finger lift selects; every event is still reported as consumed.
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			UnifeyeDebug.log("ARViewActivity touched at: " + event.toString());
			
			try
			{
				int x = (int) event.getX();
		        int y = (int) event.getY();
		        // Asks the SDK for the geometry under the touch point. Nothing is opened when it
		        // returns null, and any exception is ignored.
		        IUnifeyeMobileGeometry geometry = mMobileSDK.getGeometryFromScreenCoordinates(x, y, true);
		        if (geometry != null)    
		        {
		            onGeometryTouched(geometry);
		        }
			}
			catch(Exception e)
			{}
        }
		return true;
	}
	
	/**
     * Called if the GLSurfaceView has been created.
     */
    @Override
    public void onSurfaceCreated()
    {
    	try
    	{
    		UnifeyeDebug.log("onSurfaceCreated: " + Thread.currentThread().getId());
    		
	        // On first creation this sizes the renderer to the surface and loads all content.
	        // Later creations only reload textures, so billboards and lists are not built twice.
	        if (!rendererInitialized)
	        {
	            // The renderer is only initialized once. If the surface size changes, we don't re-create
	            // and load the SDK content
	            mMobileSDK.initializeRenderer(mUnifeyeSurfaceView.getWidth(), mUnifeyeSurfaceView.getHeight(), ERENDER_SYSTEM.ERENDER_SYSTEM_OPENGL_ES_2_0);
	
	            // Load our unifeye models
	            loadUnifeyeContents();
	            rendererInitialized = true;
	        }
	        else
	        {
	            // APP has been brought to front, reload textures
	        	mMobileSDK.reloadTextures();
	        }
	
	        // Register for SDK callbacks
	        mMobileSDK.registerAudioCallback(mUnifeyeSurfaceView.getUnifeyeAudioRenderer());
	        // SDK callbacks are registered only when the subclass hook supplies a handler.
	        mHandler = getMobileSDKCallbackHandler();
	        if (mHandler != null)
	        {
	        	mMobileSDK.registerCallback(mHandler);
	        }
    	}
	    catch (Exception e)
	    {
	    }
	      
	    // Hiding the progress view is posted to activityHandler, so the view change runs on that
	    // handler's thread rather than the surface callback's. It runs even if setup above threw.
	    activityHandler.post(new Runnable() 
   	    {
		     @Override
		     public void run() 
		     {
		    	 progress.setVisibility(View.GONE);
		   }
        });
    }
    
    /**
     * Called if the surface has been destroyed; drops the reference to the surface view.
     */
    @Override
    public void onSurfaceDestroyed()
    {
        // Later code must not use the surface view until onSurfaceCreated runs with a new one.
        mUnifeyeSurfaceView = null;

    	UnifeyeDebug.log("onSurfaceDestroyed");
    }

    @Override
    public void onSurfaceChanged()
    {
    	UnifeyeDebug.log("onSurfaceChanged");
    }

    @Override
    public void onScreenshot(Bitmap bitmap)
    {
    	// Do nothing
    }
    
    /**
     * A geometry subclass that carries a type string through a setter and getter. The constructor
     * passes the native pointer and ownership flag straight on to IUnifeyeMobileGeometry.
     */
    public class MyIUnifeyeMobileGeometry extends IUnifeyeMobileGeometry
    {
    	String type;
    	
        public MyIUnifeyeMobileGeometry(long cPtr, boolean cMemoryOwn) 
        {
			super(cPtr, cMemoryOwn);
		}
		
		public void setTypeFilter(String t)
        {
        	type = t;
        }
        
        public String getTypeFilter()
        {
        	return type;
        }
    }
}
