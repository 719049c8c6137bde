/*
 * Numeric keypad that lets the user type a point-of-interest code and open its player. Digit
 * buttons append their label to a display TextView, erase removes the last character, and the
 * Play, # and three coloured buttons parse the display as an int. Each of those buttons resolves
 * the typed code or one of the POI's linked codes, then passes it to playCode, which starts the
 * player for a visible POI. An invalid or unplayable code brings up an info dialog. The site comes
 * from the "SiteID" extra and decides the layout, whether the coloured row shows, and what Back
 * does.
 */
package net.rendavia.orpheodroid.ui.keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class KeyboardActivity extends Activity {

	/**
	 * Holds the typed code as text; every listener reads and writes it, and it is saved across
	 * recreation under "Display".
	 */
	private TextView mDisplayTextView ;
	private Site mSite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String siteID = getIntent().getExtras().getString("SiteID");
		this.mSite=((OrpheoApplication) KeyboardActivity.this.getApplicationContext()).getMultiSite().getSite(siteID);
		// Both layouts must define the same view ids, because the lookups below assume each one
		// exists.
		if(this.mSite.getConf().isSiteUseNewKeyboard()){
			setContentView(R.layout.keyboard);
		}else{
			setContentView(R.layout.old_keyboard);
		}
		
		mDisplayTextView = (TextView)findViewById(R.id.keyboard_displayTextView);

		String currentDisplay = "";
		// Restores the code typed before the activity was recreated; on a fresh start the display
		// is empty.
		if (savedInstanceState != null) {
			currentDisplay = savedInstanceState.getString("Display");
		}		
		mDisplayTextView.setText(currentDisplay);
		
		// If the font asset cannot be loaded, the error is ignored and the display keeps its
		// default typeface.
		try {
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/digit.ttf");
		mDisplayTextView.setTypeface(tf);
		} catch (Exception e) {
		}
		
		LinearLayout layoutYGR = (LinearLayout) findViewById(R.id.keyboard_colorLinearLayout);
		// The coloured buttons are only hidden, and they keep their listeners.
		if(!this.mSite.getConf().isSiteKeyboardDisplayYellowGreenRedButtons()){
			layoutYGR.setVisibility(View.GONE);
		}

		// Create listener and add it to buttons
		AppendListener appendListener = new AppendListener();
		Button key0 = (Button)findViewById(R.id.keyboard_key0Button);
		Button key1 = (Button)findViewById(R.id.keyboard_key1Button);
		Button key2 = (Button)findViewById(R.id.keyboard_key2Button);
		Button key3 = (Button)findViewById(R.id.keyboard_key3Button);
		Button key4 = (Button)findViewById(R.id.keyboard_key4Button);
		Button key5 = (Button)findViewById(R.id.keyboard_key5Button);
		Button key6 = (Button)findViewById(R.id.keyboard_key6Button);
		Button key7 = (Button)findViewById(R.id.keyboard_key7Button);
		Button key8 = (Button)findViewById(R.id.keyboard_key8Button);
		Button key9 = (Button)findViewById(R.id.keyboard_key9Button);
		key0.setOnClickListener(appendListener);
		key1.setOnClickListener(appendListener);
		key2.setOnClickListener(appendListener);
		key3.setOnClickListener(appendListener);
		key4.setOnClickListener(appendListener);
		key5.setOnClickListener(appendListener);
		key6.setOnClickListener(appendListener);
		key7.setOnClickListener(appendListener);
		key8.setOnClickListener(appendListener);
		key9.setOnClickListener(appendListener);
		
		// Listener for coloured buttons
		Button keyCodeInfo0 = (Button)findViewById(R.id.keyboard_color0Button);
		Button keyCodeInfo1 = (Button)findViewById(R.id.keyboard_color1Button);
		Button keyCodeInfo2 = (Button)findViewById(R.id.keyboard_color2Button);
		// The tag tells CodeInfoListener which linked code to use: 0, 1 or 2 selects getCodeInfo0,
		// 1 or 2 of the typed POI.
		keyCodeInfo0.setTag(new Integer(0));
		keyCodeInfo1.setTag(new Integer(1));
		keyCodeInfo2.setTag(new Integer(2));
		CodeInfoListener codeInfoListener = new CodeInfoListener();
		keyCodeInfo0.setOnClickListener(codeInfoListener);
		keyCodeInfo1.setOnClickListener(codeInfoListener);
		keyCodeInfo2.setOnClickListener(codeInfoListener);
		
		//Listener for "Init" and # button
		Button cancel = (Button)findViewById(R.id.keyboard_keyCancelButton);
		cancel.setOnClickListener(new EraseListener());
		
		Button sharp = (Button)findViewById(R.id.keyboarD_keySharpButton);
		sharp.setOnClickListener(new SharpListener());
		
		Button play = (Button)findViewById(R.id.keyboard_keyPlayStop);
		play.setOnClickListener(new PlayListener());

	}
	
	
	@Override
	protected void onResume() {
		// Runs on every resume, so the keypad is always portrait, whatever the previous screen
		// allowed.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();

		Button play = (Button)findViewById(R.id.keyboard_keyPlayStop);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.move);
		play.startAnimation(animation);
}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics run only when FLAG_DEBUGGABLE is clear, that is, in release builds.
		if (( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
		{
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().trackView("Keyboard");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
		{
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
	@Override
	public void onBackPressed() {

		// Back has three outcomes: exit after confirmation, exit at once, or send the user to the
		// home screen and leave this activity alive.
		if(this.mSite.getConf().isSiteBackButtonKillApp()){

			if(this.mSite.getConf().isSiteBackButtonAskConfirmation()){				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Finishes the hosting parent activity, then ends the whole process.
							KeyboardActivity.this.getParent().finish();
					    	System.exit(0);
						   break;
						case DialogInterface.BUTTON_NEGATIVE:
						 
						    break;
						}
				    }		
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.Dialog_confirmQuit))
				    .setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
				    .setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener).show();
		
			}else{
				this.getParent().finish();
				System.exit(0);
			}
		}else{

			// Launches the launcher's home screen instead of finishing, so returning to the app
			// shows the keypad again.
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(setIntent);
		}
	}
	
	// *************** PRIVATE CLASSES ****************************************
	private class AppendListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// The digit comes from the button's label, so the labels must be digits for the later
			// parseInt to succeed.
			Button button = (Button)v;
			String currentText = mDisplayTextView.getText().toString();
			String digit = button.getText().toString();
			mDisplayTextView.setText(currentText + digit);
		}
	}

	
	private class PlayListener implements View.OnClickListener {
		
		@Override	
		public void onClick(View v) {

			String text = mDisplayTextView.getText().toString();
			boolean error = true;
			// With an empty display nothing happens, and no dialog is shown.
			if (text.length()>0) {
				try {
					// A code above Integer.MAX_VALUE, such as "9999999999", throws
					// NumberFormatException, which leaves error true and shows the dialog.
					int code = Integer.parseInt(text);
					
					if(playCode(code)) {
						error = false;
					} else {
						error = true;
					}
				} catch(NumberFormatException e) {
				}
				
				if(error) {
					String title = getResources().getString(R.string.DialogTitle_Infos);
					String message = getResources().getString(R.string.Keyboard_InvalidPoi);
					AlertDialog.Builder builder = new AlertDialog.Builder(KeyboardActivity.this);

					builder.setTitle(title);
					builder.setMessage(message);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.Dialog_Ok, null);
							
					AlertDialog alert = builder.create();
					alert.show();
				}
				
			}
		}
	}
	
	
	private class SharpListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {

			String text = mDisplayTextView.getText().toString();
			boolean error = true;
			if (text.length()>0) {
				try {
					int code = Integer.parseInt(text);
					
					Poi poi = mSite.getData().getPoi(code);
					if (poi!=null && !poi.isHidden()) {
						// # plays the POI linked through the typed POI's fourth linked code, not
						// the typed POI itself.
						int childCode = poi.getCodeInfo3();
						
						// These entered codes show no error and play nothing
						switch(code) {
						// These two typed codes neither play nor show an error, but only when they
						// exist as visible POIs; otherwise the outer check leaves error true.
						case 873283:
						case 8377466:
							error = false; 
							break;
						default:
							if(playCode(childCode)) {
								error = false;
							} else {
								error = true;
							}
							break;
						}
					}
				} catch(NumberFormatException e) {}
				
				if(error) {
					String title = getResources().getString(R.string.DialogTitle_Infos);
					String message = getResources().getString(R.string.Keyboard_InvalidPoi);
					AlertDialog.Builder builder = new AlertDialog.Builder(KeyboardActivity.this);

					builder.setTitle(title);
					builder.setMessage(message);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.Dialog_Ok, null);
							
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	
	
	private class EraseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String text = mDisplayTextView.getText().toString();			
			if (text.length()>0) {
				// Removes only the last character, for example "123" becomes "12"; an empty
				// display is left unchanged.
				mDisplayTextView.setText(text.substring(0, text.length()-1));
			}
		}
	}
	
	
	private class CodeInfoListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			Button b = (Button)v;

			String text = mDisplayTextView.getText().toString();
			if (text.length()>0) {
				boolean error = true;
				try {
					int code = Integer.parseInt(text);
					
					Poi poi = mSite.getData().getPoi(code);
					if (poi!=null && !poi.isHidden()) {
				
						Integer codeInfoIndex = (Integer)b.getTag();
						// Replaces the typed code with a linked code; for example, typing 12 and
						// pressing the button tagged 1 plays the POI whose code is getCodeInfo1()
						// of POI 12.
						switch(codeInfoIndex) {
						case 0:
							code = poi.getCodeInfo0();
							break;
						case 1:
							code = poi.getCodeInfo1();
							break;
						case 2:
							code = poi.getCodeInfo2();
							break;
						}
						
						if(playCode(code)) {
							error = false;
						} else {
							error = true;
						}
					}
				} catch(NumberFormatException e) {}
				
				if(error) {
					String title = getResources().getString(R.string.DialogTitle_Infos);
					String message = getResources().getString(R.string.Keyboard_InvalidPoi);
					AlertDialog.Builder builder = new AlertDialog.Builder(KeyboardActivity.this);

					builder.setTitle(title);
					builder.setMessage(message);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.Dialog_Ok, null);
							
					AlertDialog alert = builder.create();
					alert.show();
				}
				
			}
		}
	}

	/**
	 * Returns true only when the code maps to a visible POI and the player intent factory returns
	 * a non-null intent, and in that case it starts the player with a zoom transition. Callers
	 * show the invalid-code dialog when it returns false.
	 */
	public boolean playCode(int code) {
		boolean res = false;
		
		Poi poi = mSite.getData().getPoi(code);
		if(poi != null && !poi.isHidden()) {
			Intent intent = ((OrpheoApplication) KeyboardActivity.this.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
														
	 		if(intent != null) {
	 			
	 			// Analytics
				if (( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0)
				{
					// Logs the POI title as the event label, with a value of 0.
					EasyTracker.getTracker().trackEvent("Keyboard", "Play", poi.getTitle(), 0L);
				}

	 			res =  true;
	 			startActivity(intent);
	 			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	 		}
	 				
 		}
		
 		return res;
	}
	 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Saves the typed code so that onCreate can restore it after the activity is recreated.
	outState.putString("Display", mDisplayTextView.getText().toString());
	}
}
