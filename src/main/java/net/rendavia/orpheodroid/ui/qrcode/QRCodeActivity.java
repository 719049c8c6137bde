/*
 * Lets the user scan a QR code with the embedded ZXing capture activity and acts on the result for
 * the site named by the "SiteID" extra. The scan button starts CaptureActivity for a result with
 * request code 0. onActivityResult checks the returned text for the expected marker and parses it
 * as a URI: a "p" query parameter opens the matching point's player, "a=quit" kills the process,
 * and anything else shows an alert. mSite is set in onCreate and read later by onResume,
 * onBackPressed and onActivityResult.
 */
package net.rendavia.orpheodroid.ui.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.client.android.CaptureActivity;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Main activity to read QRCode
 * 
 */
public class QRCodeActivity extends Activity {

	private Site mSite;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_qrcode);

		final String siteID = getIntent().getExtras().getString("SiteID");
		mSite = ((OrpheoApplication) getApplicationContext()).getMultiSite().getSite(
				siteID);

		// On bouton press
		final Button scanButton = (Button) findViewById(R.id.scan_button);
		// The request code 0 used by this listener is the value onActivityResult checks before it
		// handles a scan.
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Target the embedded code reader
				final Intent intent = new Intent(QRCodeActivity.this,
						CaptureActivity.class);
				// Restrict the scan to QR codes
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				// Add the request action
				intent.setAction("com.google.zxing.client.android.SCAN");
				// Start code reader to return the result
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
        // Rotation is unlocked only when the site does not disable it; otherwise the requested
        // orientation is left as it was.
        if (!mSite.getConf().isSiteDisableRotationMenu()) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// The debuggable bit is clear in release builds, so only those builds report the view to
		// analytics.
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
		{
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().trackView("QR Code");
        }
	}

	@Override
	public void onStop() {
		super.onStop();

		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
		{
			EasyTracker.getInstance().activityStop(this);
        }
	}

	@Override
	public void onBackPressed() {

        // Site configuration picks one of three outcomes: quit after a confirmation dialog, quit
        // at once, or go to the home screen without finishing this activity.
        if(mSite.getConf().isSiteBackButtonKillApp()) {
            if(mSite.getConf().isSiteBackButtonAskConfirmation()) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // getParent returns the activity that embeds this one, which is
                                // finished before the VM exits.
                                getParent().finish();
                                System.exit(0);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel does nothing more, and the dialog is dismissed.
                                break;
                        }
                    }
                 };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.Dialog_confirmQuit))
                        .setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener).show();
            }
            else {
                getParent().finish();
                System.exit(0);
            }
        }
        else {
            // The home intent only moves the launcher to the front, so this activity stays alive
            // with its state.
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(setIntent);
        }
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {

		// A result other than RESULT_OK, such as leaving the scanner with back, is ignored.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// Return the string format of the QRCode reading
				final String contents = intent.getStringExtra("SCAN_RESULT");
				Log.v("QR_CODE Activity", contents);

				// Text without the marker is reported as a code not meant for this app and is not
				// parsed as a URI.
				if (contents.contains("qr.audioguide.example/i.php?")) 
				{
					final Uri uri = Uri.parse(contents);

					// "p" is checked before "a": a query of p=12 opens point 12 even if "a" is
					// also present.
					if (uri.getQueryParameter("p") != null) {
						// Integer.parseInt throws NumberFormatException when "p" is not a decimal
						// integer.
						final int poiCode = Integer.parseInt(uri
								.getQueryParameter("p"));

						final Poi poi = mSite.getData().getPoi(poiCode);

						// A null intent from the factory is treated as an unknown point and shows
						// the alert below.
						final Intent intentPOI = ((OrpheoApplication) getApplicationContext())
								.getPlayerIntentFactory().createPlayerIntent(poi);

						if (intentPOI != null) {
							if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
							{
								// The event label is the point title and the value is 0.
								EasyTracker.getTracker().trackEvent(
										"QR Code",
										"Scan",
										poi.getTitle(), 
										0L);
					        }

							startActivity(intentPOI);
							overridePendingTransition(R.anim.zoom_enter,
									R.anim.zoom_exit);
						} else {
							final AlertDialog alertDialog = new AlertDialog.Builder(
									this).create();
							alertDialog.setTitle(getResources().getString(
									R.string.TabHost_QRCodeTitle));
							alertDialog.setMessage(getResources().getString(
									R.string.QRCode_UnknownPOI));
							alertDialog.setCancelable(true);
							alertDialog.show();
						}
					}
					else if (uri.getQueryParameter("a") != null)
					{
					    // Only the value "quit" acts; any other "a" value closes nothing and shows
					    // no alert.
					    if(uri.getQueryParameter("a").equals("quit"))
					    {
					        int pid = android.os.Process.myPid();
					        // killProcess on the app's own pid ends it at once, so onStop and the
					        // analytics stop call do not run.
					        android.os.Process.killProcess(pid);
					    }
					}
					else {
						// The marker is present but neither "p" nor "a" is, so the code is
						// reported as not one of the app's own.
						final AlertDialog alertDialog = new AlertDialog.Builder(this)
								.create();
						alertDialog.setTitle(getResources().getString(R.string.TabHost_QRCodeTitle));
						alertDialog.setMessage(getResources().getString(R.string.QRCode_NotOrpheoCode));
						alertDialog.setCancelable(true);
						alertDialog.show();
					}
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(this)
							.create();
					alertDialog.setTitle(getResources().getString(R.string.TabHost_QRCodeTitle));
					
					alertDialog.setMessage(getResources().getString(R.string.QRCode_NotOrpheoCode));
					alertDialog.setCancelable(true);
					alertDialog.show();
				}
			}
		}
	}
}
