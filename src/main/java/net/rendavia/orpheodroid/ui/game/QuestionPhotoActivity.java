/*
 * Shows the photo questions of a site's game for one point of interest as a generated HTML page in
 * a WebView. onCreate reads the site ID, point code and game URL from the intent, looks up the
 * Site through the application, builds a SiteGame from the URL and a SiteScores for the site, then
 * checks the saved scores to see which questions are still open. It writes a single page string
 * with one block per question and loads it against the app's assets. The same game, site, code and
 * scores go to a JavaScriptInterface that page scripts reach as "MyGame".
 */
package net.rendavia.orpheodroid.ui.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class QuestionPhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras under the keys "SiteID", "PoiCode" and "URL".
		String siteID = getIntent().getExtras().getString("SiteID");
		int poiCode = getIntent().getExtras().getInt("PoiCode");
		String URL = getIntent().getExtras().getString("URL");
	
		
		OrpheoApplication app = (OrpheoApplication) getApplicationContext();
		// mSite supplies the configuration flags, the point lookup and the score context used for
		// the rest of the method.
		Site mSite = app.getMultiSite().getSite(siteID);
		
        SiteGame game = new SiteGame(URL);
        // The same game and scores objects are later given to the JavaScript interface, so the
        // page's callbacks work on the objects this page was built from.
        SiteScores scores = new SiteScores(mSite);
        
        // With no photo questions in the game, nothing is built and no content view is set.
        if( game.questionPhoto != null ){	
        	boolean needValidateButton = false;
        	System.out.println("size question photo = " + game.questionPhoto.questions.size());
        	 WebView mWebView;
        	 String HTML;
        	 int i = 0;
        	 int j = 0;
             		
             		// needValidateButton turns true as soon as one question index has no saved
             		// score, or whenever no scores exist at all; e.g. three questions with scores
             		// saved for 0 and 1 only stop the loop at i = 2 with the flag set, while
             		// scores for all three leave it false.
             		for(i = 0; i < game.questionPhoto.questions.size() ; i++)
             		{
             			if(scores.getScores() != null)
             			{
             				if(!scores.isScoreExist("questionPhoto", mSite.getData().getPoi(poiCode), i))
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
            		
            		 // Relative paths for the stylesheet, functions.js and images resolve against
            		 // the asset base URL passed to loadDataWithBaseURL below.
            		 HTML = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"html/style.css\" /><script type=\"text/javascript\" src=\"html/functions.js\"></script><title>GAME PLAYER</title></head><body>";
            		// The title and score header appears only on sites where a game cannot be
            		// replayed.
            		if( !mSite.getConf().isSiteCanReplay() )HTML += "<div id =\"header\"><div id=\"title\"></div><div id=\"score\"></div></div>";
            		// The finished message needs both conditions, every question scored and replay
            		// off; a replayable site always gets the prompt to answer.
            		if( !needValidateButton && !mSite.getConf().isSiteCanReplay() )HTML += "<div id=\"message\">"+ getResources().getString(R.string.Game_gameFinished)+"</div>";
            		else HTML += "<div id=\"message\">"+ getResources().getString(R.string.Game_AnswerQuestions)+"</div>";
            		for( i = 0 ; i < game.questionPhoto.questions.size() ; i++ ){
            			boolean scoreExist = false;
            			if(scores.getScores() != null)
            			{
            				scoreExist = scores.isScoreExist("questionPhoto", mSite.getData().getPoi(poiCode), i);
            			}
            			// Image names, subjects and suggestions go through htmlEncode so
            			// characters such as < and & show as text rather than markup; the image
            			// sits above its question whether answered or not.
            			HTML += "<div id=\"image_container\"><img id=\"image_src\" src=\"images/"+ TextUtils.htmlEncode(game.questionPhoto.questions.get(i).image) + "\" alt=\"image\" /></div>";
            			// A question stays active if it has no saved score or the site allows
            			// replay; otherwise its block and question use the shade classes.
            			if (!scoreExist || mSite.getConf().isSiteCanReplay()) {
            				HTML += "<div class=\"bloc\" id=\""+i+"\">";
            				HTML += "<div id=\"question_"+i+"\"  class=\"question\" >"+ TextUtils.htmlEncode(game.questionPhoto.questions.get(i).subject) + "</div>";
            			}
            			else {
            				HTML += "<div class=\"bloc_shade\" id=\""+i+"\">";
            				HTML += "<div id=\"question_"+i+"\" class=\"question_shade\">"+ TextUtils.htmlEncode(game.questionPhoto.questions.get(i).subject) + "</div>";
            			}
                		// Checkbox ids are the question index followed by the suggestion index as
                		// text, so question 1, suggestion 2 gets "12" and its wrapper
                		// "suggestion_12".
                		for( j = 0 ; j < game.questionPhoto.questions.get(i).suggestions.size() ; j++ ){
                			if (!scoreExist || mSite.getConf().isSiteCanReplay()) {
                				// With one suggestion, both wrapped neighbour ids are the box's own id,
                				// "i0", which performCheckbox leaves alone.
                				if (game.questionPhoto.questions.get(i).suggestions.size() == 1) {
                					// a single suggestion needs no checkbox exclusivity, but its handler
                					// still answers on a direct-answer site
                					HTML += "<div id=\"suggestion_"+i+j+"\" class=\"suggestion\"><input type=\"checkbox\" name=\"group\" id=\""+i+j+"\" onClick=\"javascript:performCheckbox('"+i+j+"', '"+i+j+"','questionPhoto',"+i+","+j+");\"></input>";
		            			} 
                				else {
		                			// performCheckbox receives the ids of the next two
		                			// suggestions, wrapping round: with three suggestions, box j =
		                			// 2 of question 0 names "00" and "01". With two suggestions
		                			// the second id wraps back to the box's own id.
		                			HTML += "<div id=\"suggestion_"+i+j+"\" class=\"suggestion\"><input type=\"checkbox\" name=\"group\" id=\""+i+j+"\" onClick=\"javascript:performCheckbox('"+i+((j+1)%game.questionPhoto.questions.get(i).suggestions.size())+"', '"+i+((j+2)%game.questionPhoto.questions.get(i).suggestions.size())+"','questionPhoto',"+i+","+j+");\"></input>";
		            			}
                				HTML += "<label for=\""+i+j+"\">"+ TextUtils.htmlEncode(game.questionPhoto.questions.get(i).suggestions.get(j))+ "</label></div>";
                			}	
                			else {
                				// Answered questions on non-replay sites render disabled
                				// checkboxes that keep the same handler and labels, so the layout
                				// matches the active form.
                				HTML += "<div id=\"suggestion_"+i+j+"\" class=\"suggestion_shade\"><input type=\"checkbox\" disabled name=\"group\" id=\""+i+j+"\" onClick=\"javascript:performCheckbox('"+i+((j+1)%game.questionPhoto.questions.get(i).suggestions.size())+"', '"+i+((j+2)%game.questionPhoto.questions.get(i).suggestions.size())+"','questionPhoto',"+i+","+j+");\"></input>";
                				HTML += "<label for=\""+i+j+"\">"+ TextUtils.htmlEncode(game.questionPhoto.questions.get(i).suggestions.get(j))+ "</label></div>";
                			}
                		}
                		HTML += "</div>";	
                		// On direct-answer sites an empty, styled answerMessage_i div follows each
                		// block, keyed by question index like the block ids.
                		if (mSite.getConf().isSiteDirectlyAnswerGame())
            			{
            				HTML += "<div id=\"answerMessage_"+i+"\" style=\"margin:15px;font: bold 18px arial, sans-serif;\" ></div>";
            			}
            		}	
            		// The validate button appears only while some question is unscored and the
            		// site does not answer directly.
            		if (needValidateButton && !mSite.getConf().isSiteDirectlyAnswerGame()) {
            			HTML += "<div id=\"validate\" onclick=\"validate('questionPhoto');\">"+ getResources().getString(R.string.Game_validate)+"</div>";
            		}
            		// Quit and next-game navigation is added only when the game also has a quizz
            		// or findDiff part, and it starts hidden on this screen.
            		if( game.quizz != null || game.findDiff != null )
            				HTML += "<div id =\"previous_next\" style=\"display:none\"><div id=\"previous\" onclick=\"previous();\"> < "+ getResources().getString(R.string.Game_quit)+"</div><div id=\"next\" onclick=\"next();\">"+ getResources().getString(R.string.Game_nextGame)+" > </div></div>";
            		// init('questionPhoto') runs as the parser reaches it, after every question
            		// block above is already in the document.
            		HTML += "<script type=\"text/javascript\">init('questionPhoto');</script>";		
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
	        		// JavaScript is enabled on the line above before the interface is added; page
	        		// scripts reach the JavaScriptInterface under the name "MyGame".
	        		mWebView.addJavascriptInterface(new JavaScriptInterface(this,game,mSite,poiCode,scores), "MyGame");
 
	        		mWebView.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", null);
        	}	
	}
}
