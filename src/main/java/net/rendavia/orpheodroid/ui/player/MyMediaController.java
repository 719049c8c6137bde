/*
 * Extends the platform media controller for MoviePlayerActivity. It adds a left-aligned button
 * that opens the POI's HTML text, but only when hasText is set, and it makes BACK close the
 * hosting activity. The context must be an Activity, because the key handler casts it to one.
 */
package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class MyMediaController extends android.widget.MediaController {

	private Poi poi;
	private Context context;
	private boolean hasText;
	private int poiTextIndex;

	public MyMediaController(Context context, Poi poi, boolean useFastForward, boolean hasText, int poiTextIndex) {
		super(context, useFastForward);
		this.context = context;
		this.hasText = hasText;
		this.poi = poi;
		this.poiTextIndex = poiTextIndex;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent ev){
       return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
       // BACK finishes the activity, and the superclass still receives the key afterwards.
       if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    	   ((Activity)context).finish();   
       }
       return super.dispatchKeyEvent(event);
    }
    
	@Override
	public void setAnchorView (View view) {
		// The superclass lays out the standard controls in this frame first, so the text button is
		// added on top of them afterwards.
		super.setAnchorView (view);
		
		if(hasText) {
			// Comments button
			ImageButton textButton = new ImageButton(context);
			textButton.setImageResource(R.drawable.text_icon);
			
	        textButton.setOnClickListener (new View.OnClickListener () {
	            public void onClick (View v) {
		        	// This opens the child at poiTextIndex through the shared intent factory; a
		        	// null intent means no player fits.
		        	Intent newPlayerIntent = ((OrpheoApplication)context.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi.getChildren().get(poiTextIndex));
		        	if(newPlayerIntent!=null)
		        		context.startActivity(newPlayerIntent);
	            }
	        });
	        
	        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams (
	                LayoutParams.WRAP_CONTENT,
	                LayoutParams.WRAP_CONTENT);
	        frameParams.gravity = Gravity.LEFT;
	        // The margins are in pixels: 10 left, 2 top, 10 right and 10 bottom.
	        frameParams.setMargins(10, 2, 10, 10);
	        super.addView(textButton, frameParams);
		}
   
	}

}
