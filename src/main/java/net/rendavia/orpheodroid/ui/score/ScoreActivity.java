/*
 * Builds an HTML score sheet for the site named by "SiteID" and loads it into a JavaScript-enabled
 * WebView. onCreate walks every map's tags and collects its game points, creating one SiteGame for
 * each. It then matches stored scores to each point by game kind and point title, writes one row
 * per point, and ends with a script call that passes the grand total and the total question count.
 * A JavaScriptInterfaceScore registered as "MyScore" lets the page's reset action clear the
 * scores.
 */
package net.rendavia.orpheodroid.ui.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.map.TagLink;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class ScoreActivity extends Activity {
	
	/**
	 * mSite is read again by the lifecycle and back callbacks; the native reset listener uses
	 * mWebView.
	 */
	Site mSite;
	WebView mWebView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.score);
        
        final String siteID = getIntent().getExtras().getString("SiteID");
        OrpheoApplication app = (OrpheoApplication) getApplicationContext();
        mSite = app.getMultiSite().getSite(siteID);
        
        // getScores may return null, and then every row shows X for all three games.
        SiteScores scores = new SiteScores(mSite);
        
        mWebView = (WebView) findViewById(R.id.score_webview);

        mWebView.getSettings().setSupportZoom(true); 
        mWebView.getSettings().setBuiltInZoomControls(true);
    			        
        mWebView.setInitialScale(1);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before the page loads, so the page's script can reach it under
        // the name "MyScore".
        mWebView.addJavascriptInterface(new JavaScriptInterfaceScore(this, mSite, scores), "MyScore");

        String HTML = "";
        
        // The stylesheet and script paths are relative and resolve against the base URL given to
        // loadDataWithBaseURL at the end.
        HTML =  "<!DOCTYPE html>" 
        + "<html>"
    	+ "<head>"
        + "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" />"
        + "<link rel=\"stylesheet\" type=\"text/css\" href=\"html/style.css\" />"
        + "<script type=\"text/javascript\" src=\"html/functions.js\"></script>"
        + "<title>Scores</title>"
    	+ "</head>"
    	+ "<body>";
        
        HTML += "<div id =\"header\">";
        HTML += "<div id=\"title\">Scores</div><div id=\"score\"></div>";
        HTML += "</div>";
        
        List<SiteGame> allGames = new ArrayList();
        
        int i, j;
        List<Map> allMaps = mSite.getMaps().getAllMaps();       
        
        // One Zone is added per map in map order, even when the map has no game points.
        List<Zone> zones = new ArrayList();
        
        for(i=0; i<allMaps.size(); i++)
        {
        	Zone zone = new Zone();
        	zone.title = allMaps.get(i).getTitle();
        	
        	List<Tag> tags = allMaps.get(i).getTags();
        	List<String> poiTitles = new ArrayList();

        	for(j=0; j<tags.size(); j++)
        	{
        		TagLink link = tags.get(j).getLink(); 
        		
        		// Only tags that link to a point are considered; other link kinds are skipped.
        		if(link instanceof PoiLink)
        		{
        			PoiLink pl = (PoiLink)link; 
        			Poi poi = mSite.getData().getPoi(pl.getPoi());
        			
        			// getPoi's result is used directly, so each linked point code must exist in
        			// the site data.
        			if(poi.getType() == Poi.PoiType.GAME)
        			{
        				poiTitles.add(poi.getTitle());
        				// The path is the site directory, relative path and file name joined with
        				// no separator added, so each part must carry its own separators.
        				SiteGame game = new SiteGame( mSite.getConf().getSiteDirString() 
            					+ poi.getRelativePath() + poi.getFilename());
        				game.setGamePoiTitle(poi.getTitle());
        				
        				allGames.add(game);
        			}
        		}
        	}
        	
        	zone.poiTitles = poiTitles;  
        	zones.add(zone);
        }
        
        // Calcul Score
        int total = 0;
        int totalQuestion = 0;
        
        for(i=0; i<zones.size(); i++)
        {
        	// Maps with no game POIs get no heading. Map and POI titles come from the site's files
        	// and are HTML-escaped, so they show as text in this script-enabled page.
        	if(zones.get(i).poiTitles.size() > 0)
        	{
        		HTML += "<div class=\"zone\">" + TextUtils.htmlEncode(String.valueOf(zones.get(i).title)) + "</div>";
        	}
        	
        	for(j=0; j<zones.get(i).poiTitles.size(); j++)
        	{
        		HTML += "<div class=\"line_score\">";

        		HTML += "<div class=\"poi_title\">" + TextUtils.htmlEncode(String.valueOf(zones.get(i).poiTitles.get(j))) + "</div>";
        		
        		int s;
        		
        		int scoreQuizz = 0;
        		int scoreFindDiff = 0;
        		int scoreQuestionPhoto = 0;
        		
        		int nbScoreQuizz = 0;
        		int nbScoreFindDiff = 0;
        		int nbScoreQuestionPhoto = 0;
        		
        		String scoreQuizzDisp = "X";
        		String scoreFindDiffDisp = "X";
        		String scoreQuestionPhotoDisp = "X";
        		
        		// Each stored entry whose game kind and point title both match adds its parsed
        		// value and bumps a count; for example quizz entries 1, 0, 1 give scoreQuizz 2 and
        		// nbScoreQuizz 3.
        		if(scores.getScores() != null)
        		{
	        		for(s=0; s<scores.getScores().size(); s++)
	        		{
	        			if(scores.getScores().get(s).game.equals("quizz")
	        				&& scores.getScores().get(s).poiTitle.equals(zones.get(i).poiTitles.get(j)))
	        			{
	        				// valueScore is parsed with Integer.parseInt, which throws on
	        				// non-numeric text.
	        				scoreQuizz+= Integer.parseInt(scores.getScores().get(s).valueScore);
	        				nbScoreQuizz++;
	        			}
	        			
	        			if(scores.getScores().get(s).game.equals("findDiff")
		        				&& scores.getScores().get(s).poiTitle.equals(zones.get(i).poiTitles.get(j)))
	        			{
	        				scoreFindDiff+= Integer.parseInt(scores.getScores().get(s).valueScore);
	        				nbScoreFindDiff++;
	        			}
	        			
	        			
	        			if(scores.getScores().get(s).game.equals("questionPhoto")
		        				&& scores.getScores().get(s).poiTitle.equals(zones.get(i).poiTitles.get(j)))
	        			{
	        				scoreQuestionPhoto+= Integer.parseInt(scores.getScores().get(s).valueScore);
	        				nbScoreQuestionPhoto++;
	        			}
	        		}
        		}

        		int g;
        		
        		// Recherche du nombre de questions
        		for(g=0; g<allGames.size(); g++)
        		{
        			// A game's sum is displayed only if the number of entries equals its question
        			// count; otherwise the sum is reset to 0 and shows X. For example, a
        			// 4-question quizz with 3 entries summing 2 shows X and adds 0. A game kind
        			// the matching SiteGame lacks keeps its sum but still shows X.
        			if(allGames.get(g).gamePoiTitle!= null &&
        					allGames.get(g).gamePoiTitle.equals(zones.get(i).poiTitles.get(j)))
        			{
        				if(allGames.get(g).quizz!= null)
        				{
        					if(allGames.get(g).quizz.questions.size() == nbScoreQuizz)
        					{
        						scoreQuizzDisp = String.valueOf(scoreQuizz);
        					}
        					else
        					{
        						scoreQuizz = 0;
        					}
        				}
        				
        				if(allGames.get(g).findDiff!= null)
        				{
        					if(allGames.get(g).findDiff.questions.size() == nbScoreFindDiff)
        					{
        						scoreFindDiffDisp = String.valueOf(scoreFindDiff);
        					}
        					else
        					{
        						scoreFindDiff = 0;
        					}
        				}
        				
        				if(allGames.get(g).questionPhoto!= null)
        				{
        					if(allGames.get(g).questionPhoto.questions.size() == nbScoreQuestionPhoto)
        					{
        						scoreQuestionPhotoDisp = String.valueOf(scoreQuestionPhoto);
        						System.out.println("scoreQuestionPhotoDisp =" + scoreQuestionPhotoDisp);
        						System.out.println("scoreQuestionPhoto =" + scoreQuestionPhoto);
        					}
        					else
        					{
        						scoreQuestionPhoto = 0;
        					}
        				}
        			}
        		}
        		
        		
        		
        		// The total takes the three sums left after the completeness check above.
        		total += (scoreQuizz+scoreFindDiff+scoreQuestionPhoto);
        		System.out.println("total = " + total + "(" + scoreQuizz + "/"
        				+ scoreFindDiff +"/" + scoreQuestionPhoto + ")");
        		
        		// Each row reads as quizz + findDiff + questionPhoto = sum, for example "X + 3 + X
        		// = 3".
        		HTML += "<div class=\"poi_score\">" + scoreQuizzDisp + " + "
        		+ scoreFindDiffDisp + " + " + scoreQuestionPhotoDisp + " = <b>" 
        		+ (scoreQuizz+scoreFindDiff+scoreQuestionPhoto) + "</b></div>";
        		
        		HTML += "</div>";
        	}
        }
        
        HTML +="<br /><br /><br /><br />";
        
        // Only one reset control exists: the HTML div when the site does not hide it, otherwise
        // the native button.
        if(mSite.getConf().isSiteHideResetButton()== false)
        {
        	HTML += "<div id=\"validate\" onclick=\"resetScores();\">Réinitialiser !</div>";
        }
        else
        {
        	Button reset = (Button) findViewById(R.id.score_resetButton);
        	reset.setVisibility(View.VISIBLE);
        	
        	reset.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) 
        		{
        			// The native button runs the page's resetScores, the same entry point the HTML
        			// div uses.
        			mWebView.loadUrl("javascript:resetScores();");
        		}
        	});
        }
        
        // Calcul total questions
        for(i=0; i<allGames.size(); i++)
        {
        	// totalQuestion ignores scores and adds up every game in allGames; a game point tagged
        	// on two maps is counted twice, because allGames has one entry per tag.
        	if(allGames.get(i).quizz != null)
    			totalQuestion+= allGames.get(i).quizz.questions.size();
        	
        	if(allGames.get(i).findDiff != null)
        		totalQuestion+= allGames.get(i).findDiff.questions.size();
        	
        	if(allGames.get(i).questionPhoto != null)
        		totalQuestion+= allGames.get(i).questionPhoto.questions.size();
        }
        
        HTML += "<div id=\"whiteSpace\">whiteSpace</div>";
        
        // Both values are passed as quoted strings, for example setScore('7','12').
        HTML += "<script type=\"text/javascript\">setScore('" + total + "','" + totalQuestion + "');</script>";
        
        HTML += "</body>";
        HTML += "</html>";
        
        // The asset base URL makes html/style.css and html/functions.js load from the app's
        // assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/",HTML, "text/html", "utf-8",null);
    }
    
    /**
     * One map's title and the titles of its game points, in tag order, used to lay out the rows.
     */
    public class Zone
    {
    	String title;
    	List<String> poiTitles;
    }

    @Override
    protected void onResume() {
            super.onResume();
                  // As on the QR screen, rotation is unlocked unless the site disables it.
                  if (!mSite.getConf().isSiteDisableRotationMenu()) {
                          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                  }
        }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        {
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getTracker().trackView("Scores/");
        }
        
    }
    
    @Override
	public void onBackPressed() {

        // Same three-way back handling as the QR screen: confirm and quit, quit at once, or go
        // home.
        if(mSite.getConf().isSiteBackButtonKillApp()) {
            if(mSite.getConf().isSiteBackButtonAskConfirmation()) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                getParent().finish();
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
            }
            else {
                getParent().finish();
                System.exit(0);
            }
        }
        else {
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(setIntent);
        }
	}
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // The stop is reported only in non-debuggable builds, matching the start call in onStart.
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        {
			EasyTracker.getInstance().activityStop(this);
        }
    }
}
