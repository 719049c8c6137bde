/*
 * Builds the find-the-differences game page as one HTML string and shows it in a WebView that
 * fills the activity. The site, POI code and game URL come from the launching intent. A SiteGame
 * parsed from that URL supplies the questions, and SiteScores tells which questions already have a
 * stored score. Answered questions are drawn greyed with disabled checkboxes unless the site
 * allows replay. Page script from html/functions.js runs the game and calls back into a
 * JavaScriptInterface registered as "MyGame", which shares the same game, site and scores objects.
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

public class FindDiffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
        
        // Set when at least one question still has no stored score; it picks the message text and
        // decides whether the validate button is drawn.
        boolean needValidateButton = false;
        
        String siteID = getIntent().getExtras().getString("SiteID");
        int poiCode = getIntent().getExtras().getInt("PoiCode");
        String URL = getIntent().getExtras().getString("URL");
        OrpheoApplication app = (OrpheoApplication) getApplicationContext();
        Site mSite = app.getMultiSite().getSite(siteID);
        
        SiteGame game = new SiteGame(URL);
        SiteScores scores = new SiteScores(mSite);
     
        // The page and the WebView are built only when the game contains a find-differences part.
        if (game.findDiff != null) {
            // Example: with three questions, where scores exist for questions 0 and 1 but not 2,
            // the loop sets the flag at i = 2 and stops. With no score list at all, every question
            // counts as unanswered.
            for (int i = 0; i < game.findDiff.questions.size(); i++) {
                if (scores.getScores() != null) {
					if (!scores.isScoreExist("findDiff", mSite.getData().getPoi(poiCode), i)) {
						needValidateButton = true;
						break;
					}
                } else
                    needValidateButton = true;
            }

            String HTML = "<!DOCTYPE html>"
                    + "<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" />"
                    + "<link rel=\"stylesheet\" type=\"text/css\" href=\"html/style.css\" />"
                    + "<script type=\"text/javascript\" src=\"html/functions.js\"></script>"
                    + "<title>GAME PLAYER</title>" + "</head>" + "<body>";
            // The header that holds title and score is added only when replay is not allowed.
            if (!mSite.getConf().isSiteCanReplay()) {
                HTML += "<div id =\"header\"><div id=\"title\"></div><div id=\"score\"></div></div>";
            }

            // The "answer the questions" prompt stays whenever replay is allowed, even if every
            // question is scored. Otherwise a fully scored game shows the finished message.
            if ((needValidateButton) || (mSite.getConf().isSiteCanReplay())) {
                HTML += "<div id=\"message\">"
                        + getResources().getString(R.string.Game_AnswerQuestions)
                        + "</div>";
            } else {
                HTML += "<div id=\"message\">"
                        + getResources().getString(R.string.Game_gameFinished)
                        + "</div>";
            }

            for (int i = 0; i < game.findDiff.questions.size(); i++) {
                boolean scoreExist = false;
                if (scores.getScores() != null) {
                	scoreExist = scores.isScoreExist("findDiff", mSite.getData()
                            .getPoi(poiCode), i);

                }
                HTML += "<div id=\"image_container\"><img id=\"image_src\" src=\"images/"
                        + TextUtils.htmlEncode(game.findDiff.questions.get(i).image) + "\" alt=\"image\" /></div>";
                // A scored question under no-replay rules gets the shade classes. The block id is
                // the bare question index.
                if ((scoreExist) && (!mSite.getConf().isSiteCanReplay())) {
                    HTML += "<div class=\"bloc_shade\" id=\"" + i + "\">";
                    HTML += "<div id=\"question_" + i + "\" class=\"question_shade\">"
                            + TextUtils.htmlEncode(game.findDiff.questions.get(i).subject)
                            + "</div>";
                } else {
                    HTML += "<div class=\"bloc\" id=\"" + i + "\">";
                    HTML += "<div id=\"question_" + i + "\"  class=\"question\" >"
                            + TextUtils.htmlEncode(game.findDiff.questions.get(i).subject) + "</div>";
                }
                // Each checkbox id is the question index followed by the suggestion index as text,
                // e.g. "12" for question 1, suggestion 2. The label's for attribute uses the same
                // id.
                for (int j = 0; j < game.findDiff.questions.get(i).suggestions.size(); j++) {
                	if ((scoreExist) && (!mSite.getConf().isSiteCanReplay())) {
                        // onClick passes the ids of the next two suggestions, wrapping around,
                        // then the game type and both indexes. For question 2 with three
                        // suggestions, suggestion 0 passes '21' and '22', and suggestion 2 passes
                        // '20' and '21'.
                        HTML += "<div id=\"suggestion_"
                                + i
                                + j
                                + "\" class=\"suggestion_shade\"><input type=\"checkbox\" "
                                + "disabled name=\"group\" id=\""
                                + i
                                + j
                                + "\" "
                                + "onClick=\"javascript:performCheckbox('"+i+(j+1)%game.findDiff.questions.get(i).suggestions.size()+"', '"+i+(j+2)%game.findDiff.questions.get(i).suggestions.size()+"','findDiff',"+i+","+j+");\"></input>"
                                ;
                        HTML += "<label for=\"" + i + j + "\">"
                                + TextUtils.htmlEncode(game.findDiff.questions.get(i).suggestions.get(j))
                                + "</label></div>";
                    } else {
                        // Same markup as the shaded branch but with the normal classes and no
                        // disabled attribute, so the box can still be ticked.
                        HTML += "<div id=\"suggestion_"
                                + i
                                + j
                                + "\" class=\"suggestion\"><input type=\"checkbox\" "
                                + "name=\"group\" id=\"" + i + j + "\" "
                                + "onClick=\"javascript:performCheckbox('"+i+(j+1)%game.findDiff.questions.get(i).suggestions.size()+"', '"+i+(j+2)%game.findDiff.questions.get(i).suggestions.size()+"','findDiff',"+i+","+j+");\"></input>"
                                ;
                                
                                
                        HTML += "<label for=\"" + i + j + "\">"
                                + TextUtils.htmlEncode(game.findDiff.questions.get(i).suggestions.get(j))
                                + "</label></div>";
                    }
                }
                // Closes the question block opened before the suggestions.
                HTML += "</div>";
                // In direct-answer mode each question gets an empty slot, answerMessage_ plus its
                // index, for the page script to fill.
                if (mSite.getConf().isSiteDirectlyAnswerGame()) {
                	HTML += "<div id=\"answerMessage_"+i+"\" style=\"margin:15px;font: bold 18px arial, sans-serif;\" ></div>";
                }
            }

            // Direct-answer mode never shows a validate button. Otherwise it appears only while
            // some question is unscored.
            if (needValidateButton && (!mSite.getConf().isSiteDirectlyAnswerGame())) {
                HTML += "<div id=\"validate\" onclick=\"validate('findDiff');\">"
                        + getResources().getString(R.string.Game_validate)
                        + "</div>";
            }
            // Quit and next-game navigation is added only when the game has another part, and it
            // starts hidden.
            if (game.questionPhoto != null || game.quizz != null)
            {
                HTML += "<div id =\"previous_next\" style=\"display:none\"><div id=\"previous\" onclick=\"previous();\"> < "
                            + getResources().getString(R.string.Game_quit)
                        + "</div><div id=\"next\" onclick=\"next();\">"
                            + getResources().getString(R.string.Game_nextGame)
                            +" > </div></div>";
            }
            // The init call sits after all the question markup, so the elements it looks up
            // already exist when this inline script runs.
            HTML += "<script type=\"text/javascript\">init('findDiff');</script>";
            HTML += "<div id=\"whiteSpace\">whiteSpace</div>";
            HTML += "</body>";
            HTML += "</html>";
           

            WebView mWebView = new WebView(this);
            setContentView(mWebView);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // JavaScript must be on for both the page script and the "MyGame" bridge. The bridge
            // gets this activity and reaches its parent GameActivity for navigation.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new JavaScriptInterface(this,
                    game, mSite, poiCode, scores), "MyGame");
            // With the asset base URL, the relative html/ and images/ paths in the page resolve
            // into the app's assets folder.
            mWebView.loadDataWithBaseURL("file:///android_asset/", HTML,
                    "text/html", "utf-8", null);

        }
    }
}
