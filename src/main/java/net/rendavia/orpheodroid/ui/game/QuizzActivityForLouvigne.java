/*
 * Shows a site's quiz as a WebView page, in a simpler form than the score-aware quiz screen. Every
 * question is active and no saved scores are read. The page has no header, message, validate
 * button, navigation or init call. Each checkbox calls answerDirectlyLouvigne with its question
 * and suggestion indexes, an answer message div follows every block, and the page reaches Java
 * through the same "MyGame" JavaScriptInterface.
 */
package net.rendavia.orpheodroid.ui.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class QuizzActivityForLouvigne extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String siteID = getIntent().getExtras().getString("SiteID");
		int poiCode = getIntent().getExtras().getInt("PoiCode");
		String	URL = getIntent().getExtras().getString("URL");
		
		OrpheoApplication app = (OrpheoApplication) getApplicationContext();
		Site mSite = app.getMultiSite().getSite(siteID);
		
        SiteGame game = new SiteGame(URL);
        SiteScores scores = new SiteScores(mSite);
        
        // Without a quizz part nothing is built or shown.
        if( game.quizz != null ){
        	
        	WebView mWebView;    	
        	String HTML;
        	int i = 0;
        	int j = 0;
   	    
        	HTML = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"html/style.css\" /><script type=\"text/javascript\" src=\"html/functions.js\"></script><title>GAME PLAYER</title></head><body>";

            for( i = 0 ; i < game.quizz.questions.size() ; i++ ){
    			HTML += "<div class=\"bloc\" id=\""+i+"\">";
    			HTML += "<div id=\"question_"+i+"\"  class=\"question\" >"+ TextUtils.htmlEncode(game.quizz.questions.get(i).subject) + "</div>";

                for( j = 0 ; j < game.quizz.questions.get(i).suggestions.size() ; j++ ){
                	// The handler gets i and j as quoted strings, not numbers; the checkbox id is
                	// their concatenation, e.g. "31" for question 3, suggestion 1.
                	HTML += "<div id=\"suggestion_"+i+j+"\" class=\"suggestion\"><input type=\"checkbox\" name=\"group\" id=\""+i+j+"\" onClick=\"javascript:answerDirectlyLouvigne('"+i+"','"+j+"');\"></input>";
    		        HTML += "<label for=\""+i+j+"\">"+ TextUtils.htmlEncode(game.quizz.questions.get(i).suggestions.get(j))+ "</label></div>";
                }
                HTML += "</div>";	
                // Unlike the other quiz screen, the answer message div is always added, with no
                // check of the direct-answer setting.
                HTML += "<div id=\"answerMessage_"+i+"\" style=\"margin:15px;font: bold 18px arial, sans-serif;\" ></div>";
            }
            HTML += "<div id=\"whiteSpace\">whiteSpace</div>";	
            HTML += "</body>";
            HTML += "</html>";	
                	
        	mWebView = new WebView(this);
        	setContentView(mWebView);
        	mWebView.getSettings().setSupportZoom(true);
        	mWebView.getSettings().setBuiltInZoomControls(true);
        	mWebView.getSettings().setLoadWithOverviewMode(true);
        	mWebView.getSettings().setUseWideViewPort(true);
        	mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        	mWebView.getSettings().setJavaScriptEnabled(true);
        	// scores is passed even though the page is built without consulting it, so the
        	// interface still receives the site's score object.
        	mWebView.addJavascriptInterface(new JavaScriptInterface(this,game,mSite,poiCode,scores), "MyGame");
        	// Loading with the asset base URL lets the stylesheet and functions.js come from the
        	// app's assets.
        	mWebView.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", null);
       }
	}
}
