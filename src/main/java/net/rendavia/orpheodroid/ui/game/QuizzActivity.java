/*
 * Shows a site's text quiz for one point of interest as a generated HTML page in a WebView. It
 * follows the same flow as the photo question screen. Intent extras pick the site, point code and
 * game URL, and SiteGame and SiteScores are built from them. Saved scores decide whether the
 * validate button and the finished message appear, and the page is loaded with a "MyGame"
 * JavaScriptInterface over the same objects. Quiz blocks carry no image, and the navigation bar is
 * visible from the start.
 */
package net.rendavia.orpheodroid.ui.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class QuizzActivity extends Activity {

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
        
        // A game without a quizz part leaves the activity with no content view.
        if( game.quizz != null ){
        	boolean needValidateButton = false;
        	WebView mWebView;    	
        	String HTML;
        	int i = 0;
        	int j = 0;
   	    
        			// The flag is set at the first quiz question with no saved score, or on every
        			// pass when no scores exist; e.g. four questions all scored keep it false,
        			// which hides validate and, without replay, shows the finished message.
        			for(i = 0; i < game.quizz.questions.size() ; i++)
        			{
            			if(scores.getScores() != null)
        				{
            				if(!scores.isScoreExist("quizz", mSite.getData().getPoi(poiCode), i))
        					{
    				        	    needValidateButton = true;
    				        	    break;
        					}
        				}
        				else
        				{
        					needValidateButton = true;
        				}			
            		}
	
        			HTML = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"html/style.css\" /><script type=\"text/javascript\" src=\"html/functions.js\"></script><title>GAME PLAYER</title></head><body>";
            		if( !mSite.getConf().isSiteCanReplay() )HTML += "<div id =\"header\"><div id=\"title\"></div><div id=\"score\"></div></div>";
            		if( !needValidateButton && !mSite.getConf().isSiteCanReplay() )HTML += "<div id=\"message\">"+ getResources().getString(R.string.Game_gameFinished)+"</div>";
            		else HTML += "<div id=\"message\">"+getResources().getString(R.string.Game_AnswerQuestions)+"</div>";
            		// scoreExist defaults to false, so with no score store every question renders
            		// active.
            		for( i = 0 ; i < game.quizz.questions.size() ; i++ ){
            			boolean scoreExist = false;
            			if(scores.getScores() != null)
            			{
            				scoreExist = scores.isScoreExist("quizz", mSite.getData().getPoi(poiCode), i);
            			}
            			// Active blocks use the plain classes; an answered question on a
            			// non-replay site uses the shade classes and the disabled checkboxes
            			// below.
            			if (!scoreExist || mSite.getConf().isSiteCanReplay()) {
    	        			HTML += "<div class=\"bloc\" id=\""+i+"\">";
    	        			HTML += "<div id=\"question_"+i+"\"  class=\"question\" >"+ TextUtils.htmlEncode(game.quizz.questions.get(i).subject) + "</div>";
            			}
            			else {
            				HTML += "<div class=\"bloc_shade\" id=\""+i+"\">";
            				HTML += "<div id=\"question_"+i+"\" class=\"question_shade\">"+ TextUtils.htmlEncode(game.quizz.questions.get(i).subject) + "</div>";
            			}
                		for( j = 0 ; j < game.quizz.questions.get(i).suggestions.size() ; j++ ){
                			if (!scoreExist || mSite.getConf().isSiteCanReplay()) {
                				// Each box passes the ids of the next two suggestions modulo the
                				// count: with four suggestions, j = 3 of question 2 gives "20" and
                				// "21". A lone suggestion in question 2 names its own id "20"
                				// twice, since (j+1)%1 and (j+2)%1 are both 0.
                				HTML += "<div id=\"suggestion_"+i+j+"\" class=\"suggestion\"><input type=\"checkbox\" name=\"group\" id=\""+i+j+"\" onClick=\"javascript:performCheckbox('"+i+((j+1)%game.quizz.questions.get(i).suggestions.size())+"', '"+i+((j+2)%game.quizz.questions.get(i).suggestions.size())+"','quizz',"+i+","+j+");\"></input>";
                				HTML += "<label for=\""+i+j+"\">"+ TextUtils.htmlEncode(game.quizz.questions.get(i).suggestions.get(j))+ "</label></div>";
                			}	
                			else {
                				HTML += "<div id=\"suggestion_"+i+j+"\" class=\"suggestion_shade\"><input type=\"checkbox\" disabled name=\"group\" id=\""+i+j+"\" onClick=\"javascript:performCheckbox('"+i+((j+1)%game.quizz.questions.get(i).suggestions.size())+"', '"+i+((j+2)%game.quizz.questions.get(i).suggestions.size())+"','quizz',"+i+","+j+");\"></input>";
                				HTML += "<label for=\""+i+j+"\">"+ TextUtils.htmlEncode(game.quizz.questions.get(i).suggestions.get(j))+ "</label></div>";
                			}
                		}
                		HTML += "</div>";	
                		// Direct-answer sites get an empty answerMessage_i div after each block,
                		// and the check below then leaves out the validate button.
                		if (mSite.getConf().isSiteDirectlyAnswerGame())
            			{
            				HTML += "<div id=\"answerMessage_"+i+"\" style=\"margin:15px;font: bold 18px arial, sans-serif;\" ></div>";
            			}
            		}
            		if (needValidateButton && !mSite.getConf().isSiteDirectlyAnswerGame()) {
            			HTML += "<div id=\"validate\" onclick=\"validate('quizz');\">"+getResources().getString(R.string.Game_validate)+"</div>";
            		}
            		// Here the navigation bar is shown at once, whereas the photo screen starts it
            		// hidden; it appears only when a questionPhoto or findDiff part also exists.
            		if( game.questionPhoto != null || game.findDiff != null )
            				HTML += "<div id =\"previous_next\" style=\"display:block\"><div id=\"previous\" onclick=\"previous();\"> < "+ getResources().getString(R.string.Game_quit)+"</div><div id=\"next\" onclick=\"next();\">"+ getResources().getString(R.string.Game_nextGame)+" > </div></div>";
            		// init('quizz') is emitted after all blocks, so they exist in the document
            		// when it runs.
            		HTML += "<script type=\"text/javascript\">init('quizz');</script>";		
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
	        		// Page scripts call into the JavaScriptInterface as "MyGame", which needs
	        		// JavaScript enabled first, as the line above does.
	        		mWebView.addJavascriptInterface(new JavaScriptInterface(this,game,mSite,poiCode,scores), "MyGame");
 
	        		// The asset base URL lets html/style.css and html/functions.js load from the
	        		// app's assets.
	        		mWebView.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", null);
       }
	}
}
