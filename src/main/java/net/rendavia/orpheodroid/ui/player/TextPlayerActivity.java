/*
 * Looks up a site and one of its points from the launching intent's "SiteID" and "PoiCode" extras,
 * reads the point's text resource line by line into a TextView, and uses the point's title as the
 * window title. onCreate stores that title before onStart uses it in the analytics view name
 * "TextPlayer/<title>".
 */
package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Display a txt player
 */
public class TextPlayerActivity extends Activity {
    private String title;

    @Override
    protected void onCreate (final Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textplayer);
        
        final String siteID = getIntent().getExtras().getString("SiteID");
        final int poiCode = getIntent().getExtras().getInt("PoiCode");
        final OrpheoApplication app = (OrpheoApplication) getApplicationContext();

        final Site site = app.getMultiSite().getSite(siteID);
        final Poi poi = site.getData().getPoi(poiCode);

        title = poi.getTitle();
        setTitle(title);
        
        TextView textView = (TextView)findViewById(R.id.textplayer_textView);
        
        // The site configuration resolves the stream from the point's file name and relative path.
        InputStream instream = site.getConf().resourceInputStream(poi.getFilename(), poi.getRelativePath());
        
        // InputStreamReader is built with no charset, so the bytes are decoded with the platform
        // default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        StringBuilder total = new StringBuilder();
        
        String line;
        
        try
        {
	        while ((line = reader.readLine()) != null) 
	        {
	            // readLine strips line terminators, so each line gets '\n' appended again; a file
	            // whose last line has no newline still ends with one.
	            total.append(line).append('\n');
	        }
	        
	        // The text is set only after the whole file has been read, so a read error leaves the
	        // view with its layout content.
	        textView.setText(total.toString());
        }
        catch (IOException e) { }
        finally
        {
            try
            {
                // Closing the BufferedReader also closes the wrapped InputStreamReader and the
                // resource stream.
                reader.close();
            }
            catch (IOException e) { }
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The FLAG_DEBUGGABLE bit is clear only in non-debuggable builds, so analytics runs only
        // in those builds.
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        {
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().trackView("TextPlayer/" + title);
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        {
			EasyTracker.getInstance().activityStop(this);
        }
    }
}
