/*
 * Shows a site's points of interest as a clickable list, either the site's root POIs or the
 * visible children of one POI, chosen from the launching intent's extras. Tapping a row asks the
 * application's player intent factory for an intent and opens it with a zoom transition. In
 * landscape the activity also starts the cover-flow view for the same site and root, on top of the
 * list it still builds. mRootPoi, set in onCreate, tells the back handling, the cover-flow launch
 * and the analytics page name whether this is the top-level list (-1) or a nested one.
 */
package net.rendavia.orpheodroid.ui.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.coverflow.PoiCoverFlowActivity;

public class ListActivity extends Activity {

    /*Local subactivities ID*/
    private final int INTENT_COVERFLOW= 1;
	
    /**
     * Code of the POI whose children are listed, or -1 for the top-level list.
     */
    private int mRootPoi;
    private Site mSite;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                        
        setContentView(R.layout.list);                        

		//We retreive informations
        String siteID = getIntent().getExtras().getString("SiteID");
        
        mSite = ((OrpheoApplication)getApplicationContext()).getMultiSite().getSite(siteID);
        
        
		List<Poi> pois = new ArrayList<Poi>();
        List<Poi> poisTemp;
        // Defaults to false, so an intent with only PoiCode and SiteID, as sent by PoiAdapter's
        // arrow, opens a nested list.
        boolean rootPois = getIntent().getExtras().getBoolean("RootPois",false);
        
        if(!rootPois)
		{
        	//We retrieve the root poi code
			int poiCode= getIntent().getExtras().getInt("PoiCode");			
			mRootPoi = poiCode;
			
			//We put children pois not hidden in an array
			poisTemp = mSite.getData().getPoi(poiCode).getChildren();
			
			boolean hasChildrenNotHidden=false;
			// Hidden children are skipped, so a POI with children A (hidden) and B yields a list
			// holding only B.
			for(int i=0; i<poisTemp.size(); i++)
				if(!poisTemp.get(i).isHidden())
				{
					hasChildrenNotHidden=true;
					pois.add(poisTemp.get(i));
				}
				
			//If list is empty we return null
			if(!hasChildrenNotHidden)
				pois = null;
		}
		else
		{
			//We take the root pois
			pois = mSite.getData().getRootPois();	
	
			// -1 marks the top-level list for onBackPressed, onStart and the cover-flow launch.
			mRootPoi = -1;	
		}		
        
        //If the screen is in landscape mode
        if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE)
       	{
			//We launch the coverflow activity
			Intent intent =new Intent(this, PoiCoverFlowActivity.class);
    		intent.putExtra("SiteID",mSite.getId());
    		// RootPoi is only sent for a nested list; at top level the extra is absent.
    		if(mRootPoi!=-1)
    			intent.putExtra("RootPoi",mRootPoi);
			
			startActivityForResult(intent,INTENT_COVERFLOW);
		}       
        
        // Screen metrics go to the adapter, which reads the width to size each row's slide-in
        // animation.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        //We have a list view with cellular
        ListView listView = (ListView)findViewById(R.id.poiListView);
        listView.setAdapter(new PoiAdapter(pois,this,mSite,metrics));
        
        //We add the listener on the list	        
        listView.setOnItemClickListener(new OnItemClickListener() 
		{		
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {    
            	// The adapter returns the Poi itself as the item, so the cast holds.
            	Poi poi = (Poi)(parent.getItemAtPosition(position));
            	
            	//We launch our player
            	Intent intent = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
        		// A null intent means the factory offers no player for this POI, and the tap does
        		// nothing.
        		if(intent!=null)
        		{
        			startActivity(intent);
					//We set the right animation
					ListActivity.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        		}
            
            }
        });   
	}

	@Override
	public void onBackPressed()
	{
		// Only the top-level list applies the site's back-button policy; a nested list just
		// finishes, returning to the list that opened it.
		if(mRootPoi==-1)
		{
			// Site config decides whether Back ends the whole process or only brings the home
			// screen forward with the app left running.
			if(mSite.getConf().isSiteBackButtonKillApp())
			{				
				if(mSite.getConf().isSiteBackButtonAskConfirmation())
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					    		//If we are in a signleplayer we kill 
					        	getParent().finish();
						        // The parent activity is finished first, then the process is ended
						        // outright.
						        System.exit(0);
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:					        	
					            // Cancel only closes the dialog and leaves the list open.
					            break;
					        }
					    }
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.Dialog_confirmQuit)).setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
					    .setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener).show();
				}
				else
				{
			    	//If we are in a signleplayer we kill 
		        	getParent().finish();
			        System.exit(0);
				}
			}
			else
			{
				//We go to the HOME screen
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
		    	setIntent.addCategory(Intent.CATEGORY_HOME);		
		    	startActivity(setIntent);
			}
		}		
		else
			finish();    	
	}  
	
	

	@Override
	protected void onStart() {
		
		super.onStart();
		
		//Google Analytics
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
		{			
			EasyTracker.getInstance().activityStart(this); // Analytics event logging starts with call to activityStart.
	    	
	    	//Track page view
	    	if(mRootPoi==-1)
	    		EasyTracker.getTracker().trackView("List");
	    	else
	    		EasyTracker.getTracker().trackView("List/"+mSite.getData().getPoi(mRootPoi).getTitle());
    	}
    }	
    
	@Override
		public void onStop() {
		  super.onStop();
		 
		  //Google Analytics
			if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
				EasyTracker.getInstance().activityStop(this);
		}
	
	
	
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	//On peut tourner l'appli maitenant    	
    	if(!mSite.getConf().isSiteDisableRotationMenu())
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);    	

        ListView listView = (ListView)findViewById(R.id.poiListView);
    	// Forces the visible rows to be rebuilt through PoiAdapter.getView, so thumbnails, arrows
    	// and colours are bound again.
    	listView.invalidateViews();  
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

}
