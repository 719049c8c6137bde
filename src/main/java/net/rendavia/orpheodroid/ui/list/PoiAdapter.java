/*
 * Turns a list of Poi objects into list rows for ListActivity, each with a thumbnail, an optional
 * arrow to open the POI's children, a title and a background colour. getView reuses recycled rows,
 * so each visual property it sets for one POI is also reset when it does not apply. Thumbnails are
 * tried in order: embedded data or the site's thumbnails/list folder, then a _listThumbnail.png
 * beside the POI's file, then a built-in image per POI type. The arrow opens a new ListActivity on
 * that POI's children, so lists nest one activity per level.
 */
package net.rendavia.orpheodroid.ui.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Poi.CodeInfoType;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class PoiAdapter extends BaseAdapter 
{    
    private Context mContext;
    private LayoutInflater mInflater;    
    private List<Poi> mPois;
    private Site mSite;
    /**
     * Display metrics from the activity; only widthPixels is read, to size the row animation.
     */
    private DisplayMetrics metrics;
    
    public PoiAdapter(List<Poi> pois, Context context, Site site, DisplayMetrics metrics) 
    {
    	mPois = pois;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSite=site;
        this.metrics=metrics;
    }

    public int getCount() {
        // Row positions index straight into the list; getItemId reuses the position as the id.
        return mPois.size();
    }

    public Object getItem(int position) {
        return mPois.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {    	
        RelativeLayout layoutItem;
        // A null convertView means no recycled row is available; otherwise the old row is reused
        // and the code below overwrites what it showed.
        if (convertView == null) {
        	layoutItem = (RelativeLayout)mInflater.inflate(R.layout.poi, parent, false);
        } else {
        	layoutItem = (RelativeLayout)convertView;
        }
        Poi poi = mPois.get(position);
        
        //We get the right SiteConf
    	OrpheoApplication application = ((OrpheoApplication)mContext.getApplicationContext());
    	// The config comes from the POI's own site ID rather than from mSite, so the embedded-data
    	// check follows the site the POI belongs to.
    	SiteConf conf = application.getMultiSite().getSite(poi.getSiteID()).getConf();
                
      //Thumbnail
        ImageView thumbnailImageView = ((ImageView)layoutItem.findViewById(R.id.thumbnailImageView)); 
        
        boolean foundImage=false;
        
        //FIRST check if we have an embedded or a list thumbnail
        if(conf.hasEmbeddedData()) 
        {			        			
			//We try to get it from the embedded mode
			Bitmap thumbnail=null;
    		// Each dot in the file name becomes an underscore, so intro.mp3 is looked up as
    		// intro_mp3_listthumbnail.png under the POI's relative path.
    		thumbnail = conf.resourceBitmap(poi.getFilename().replace('.', '_')+"_listthumbnail.png",poi.getRelativePath());
			if(thumbnail!=null)
			{
				//Show it as the thumbnail
				if(thumbnail!=null)
					thumbnailImageView.setImageBitmap(thumbnail);
				foundImage=true;
			}
        }
        else
        {
        	//We get the thumbnail from files
        	String thumbnailFilename = mSite.getConf().getSiteDirString()+"thumbnails/list/"+poi.getImageFilename();
	           	
        	File thumbnailImageFile = new File(thumbnailFilename); //Get file
	        if(thumbnailImageFile.exists())
	        {
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        // Subsample factor from screen width: a 480-pixel-wide display gives 480/80 = 6,
		        // asking the decoder for a reduced image; a width under 80 gives 0, which the
		        // decoder treats as 1.
		        options.inSampleSize =((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()/80;
		            
		        Bitmap thumbnail = BitmapFactory.decodeFile(thumbnailFilename, options);
		        //Show it as the thumbnail
		        if (thumbnail!=null)
		        {
		        	thumbnailImageView.setImageBitmap(thumbnail);
		        	foundImage = true;
		        }
	        }
        }
        	        
        //SECOND check if we have a thumbnail by classic colour scheme
        
    	if(!foundImage)
    	{
        	//Find the corresponding image
    		String thumbnailFilename = mSite.getConf().getSiteDirString() + poi.getRelativePath()+poi.getFilename()+"_listThumbnail.png";
           	    
    		//Load it in memory
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;            
                                    
            // decodeFile returns null for a missing or undecodable file, which leaves foundImage
            // false and leads to the default thumbnail.
            Bitmap thumbnail = BitmapFactory.decodeFile(thumbnailFilename, options);    
    
            //Show it as the thumbnail
	        if(thumbnail!=null)
	        {
	        	thumbnailImageView.setImageBitmap(thumbnail);
	        	foundImage=true;
	        }
    	}
    	
    	//If we didn't find the corresponding thumbnail
        if(!foundImage)
        {
	        //Default thumbnails
	        Bitmap defaultThumbnail=null;
	        // Types other than the four listed leave defaultThumbnail null, and
	        // setImageBitmap(null) clears any image left by a recycled row.
	        switch(poi.getType())
	        {
	        	case AUDIO:
	        		defaultThumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_audio);
	        		break;
	        		
	        	case VIDEO:
	        		defaultThumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_video);
	        		break;
	        		
	        	case HTML:
	        		defaultThumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_html);
	        		break;
	        		
	        	case TEXT:
	        		defaultThumbnail =  BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_text);
	        		break;
				default:
					break;
	        }        
            thumbnailImageView.setImageBitmap(defaultThumbnail);
        }
        
        //Accesory
        ImageView accessoryImageView = ((ImageView)layoutItem.findViewById(R.id.accessoryImageView));
        
        boolean hasChildrenNotHidden=false;
		// The arrow shows only when at least one child is visible, the same filter ListActivity
		// applies when it builds the child list.
		for(int i=0; i<poi.getChildren().size(); i++)
			if(!poi.getChildren().get(i).isHidden())
				hasChildrenNotHidden=true;
			
		if(hasChildrenNotHidden)
		{    			
			accessoryImageView.setClickable(true);
			// The POI code is stored as the view tag so the listener reads it back from the
			// clicked view, not from the row position.
			accessoryImageView.setTag(poi.getCode());
			accessoryImageView.setImageResource(R.drawable.arrow_right_black);
			
			accessoryImageView.setOnClickListener(new OnClickListener(){

				public void onClick(View view) {
			    	int poiCode = (Integer)view.getTag(); 
			    	
			        // The new list gets PoiCode and SiteID but no RootPois extra, so it opens as a
			        // nested list of this POI's children.
			        Intent intent = new Intent(mContext, ListActivity.class);
			        intent.putExtra("PoiCode", poiCode);
			        intent.putExtra("SiteID", mSite.getId());    
			        mContext.startActivity(intent); 					
				}			
			});
		}
		else
		{
			// A recycled row may carry another POI's arrow listener: it goes with the arrow.
			accessoryImageView.setImageDrawable(null);
			accessoryImageView.setOnClickListener(null);
			accessoryImageView.setClickable(false);
		}
	        
        //Text
        TextView textView = ((TextView)layoutItem.findViewById(R.id.titleTextView));
        
        StringBuilder builder = new StringBuilder();
        // With codes enabled, a POI with code 12 and title Hall shows as "12 - Hall".
        if(mSite.getConf().isSitePoiCodeAvailable())
        {
        	builder.append(poi.getCode());
        	builder.append(" - ");
        }
        builder.append(poi.getTitle());
        
        textView.setText(builder.toString());
        
        //CodeInfo 
        if(poi.getCodeInfoType()!=CodeInfoType.NO_CODEINFO)
        {
	        // Types not listed keep a fully transparent background.
	        int color=Color.TRANSPARENT;
	        switch(poi.getCodeInfoType())
	        {
		        case CODEINFO_0:
		        	color = mContext.getResources().getColor(R.color.poi_codeInfo0);
		        	break;
		        case CODEINFO_1:
		        	color = mContext.getResources().getColor(R.color.poi_codeInfo1);
		        	break;
		        case CODEINFO_2:	  
		        	color = mContext.getResources().getColor(R.color.poi_codeInfo2);
		        	break;	     
				default:
					break;	        	
	        }
	        layoutItem.setBackgroundColor(color);
        }
        else
        {
        	// A recycled row may still carry another POI's colour.
        	layoutItem.setBackground(null);
        }
        
        //Animations
        if(mSite.getConf().isSiteUseAnimationList())
        {     
	        // Each row slides in from half the screen width to its place, starting 240 pixels
	        // right on a 480-pixel display, over 750 ms; it runs whenever getView binds a row,
	        // recycled ones included.
	        Animation anim = new TranslateAnimation(metrics.widthPixels/2, 0, 0, 0);
	        anim.setDuration(750);
	        layoutItem.startAnimation(anim);
        }
            
        return layoutItem;
    }
    
}
