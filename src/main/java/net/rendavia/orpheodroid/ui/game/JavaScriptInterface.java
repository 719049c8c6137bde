/*
 * Connects a game page to the game data, site configuration and stored scores of one POI. A
 * WebView registers it under the name "MyGame". Most query methods take a game type string,
 * "quizz", "findDiff" or "questionPhoto", and read the matching part of the shared SiteGame; any
 * other string gives 0, "" or "not found". Scores are read and written through the same SiteScores
 * the activity used to draw the page, so updates show up in later getScore calls. previous and
 * next navigate through the GameActivity that hosts the calling tab.
 */
package net.rendavia.orpheodroid.ui.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Score;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;

/**
 * Bridge exposed to game pages as "MyGame". The methods marked @JavascriptInterface can be called
 * from page script.
 */
public class JavaScriptInterface {
    private Context mContext;
    private SiteGame mGame;
    private Site mSite;
    /**
     * Looked up once from the POI code. Score matching and navigation use its title, site ID, code
     * and paths.
     */
    private Poi mPoi;
    private SiteScores mScores;

    JavaScriptInterface(Context c, SiteGame game, Site site, int poiCode,
            SiteScores scores) {
        mContext = c;
        mGame = game;
        mSite = site;
        mPoi = mSite.getData().getPoi(poiCode);
        mScores = scores;
    }

    /** Returns the stored scores. */
    public List<Score> getScores() {
        // Lacks @JavascriptInterface, as do showToast and isSiteCanReplay. On apps targeting
        // Android 4.2 or later, page script can't reach these methods.
        return mScores.getScores();
    }

    /** Show a toast */
    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends the whole game by finishing the parent GameActivity, not just this tab. mContext must
     * be an activity running inside GameActivity.
     */
    @JavascriptInterface
    public void previous() {
    	((GameActivity)((Activity) mContext).getParent()).finish();
    }
    
    @JavascriptInterface
    public void next()
    {
    	 // Real tabs run from 1 to getNumberTabs because tab 0 is hidden, so stepping past the
    	 // last one finishes the host.
    	 int currentTab = ((GameActivity)((Activity) mContext).getParent()).mTabHost.getCurrentTab();
    	 currentTab+=1;
    	 
    	 // Example: with two game tabs, moving on from tab 2 gives 3 > 2 and ends the game. Moving
    	 // on from tab 1 relaunches at tab 2.
    	 if (currentTab>((GameActivity)((Activity) mContext).getParent()).getNumberTabs())
    		 	((GameActivity)((Activity) mContext).getParent()).finish();
    	 else
    	 {
			try {
				// Rather than switching tabs in place, a new GameActivity is started at the next
				// TabIndex and the current child activity is finished.
				Intent intent = new Intent(this.mContext, GameActivity.class);
				intent.putExtra("SiteID", mPoi.getSiteID());
				intent.putExtra("PoiCode", mPoi.getCode());
				intent.putExtra("TabIndex",currentTab);

				// Rebuilds the game URL from the site directory plus the POI's relative path and
				// file name.
				intent.putExtra("URL",	mSite.getConf().getSiteDirString()+mPoi.getRelativePath()+mPoi.getFilename());
				this.mContext.startActivity(intent);
				((Activity) mContext).finish();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
    	 }
    }

    @JavascriptInterface
    public boolean isSiteDirectlyAnswerGame() {
    	return mSite.getConf().isSiteDirectlyAnswerGame();

    }
    
    public boolean isSiteCanReplay() {
    	return mSite.getConf().isSiteCanReplay();
    }
    
    @JavascriptInterface
    public String getTitlePage() {
        return mPoi.getTitle();
    }

    @JavascriptInterface
    public String getStringGameFinished() {
        return mContext.getResources().getString(R.string.Game_gameFinished);
    }

    @JavascriptInterface
    public int getNumberQuestions(String type) {
    	System.out.println("getNumberQuestions "+type);
        // An unknown type returns 0.
        return (type.equals("quizz")) ? mGame.quizz.questions.size()
                : (type.equals("findDiff")) ? mGame.findDiff.questions.size()
                        : (type.equals("questionPhoto")) ? mGame.questionPhoto.questions
                                .size() : 0;
    }

    @JavascriptInterface
    public int getNumberAnswers(String type, int question) {
    	System.out.println("getNumberAnswers "+type+"/"+question);
        // question is a zero-based index into the chosen part's question list.
        return (type.equals("quizz")) ? mGame.quizz.questions.get(question).suggestions
                .size()
                : (type.equals("findDiff")) ? mGame.findDiff.questions
                        .get(question).suggestions.size()
                        : (type.equals("questionPhoto")) ? mGame.questionPhoto.questions
                                .get(question).suggestions.size() : 0;
    }

    @JavascriptInterface
    public int getAnswer(String type, int question) {
        return (type.equals("quizz")) ? mGame.quizz.questions.get(question).answer
                : (type.equals("findDiff")) ? mGame.findDiff.questions
                        .get(question).answer
                        : (type.equals("questionPhoto")) ? mGame.questionPhoto.questions
                                .get(question).answer : 0;
    }

    @JavascriptInterface
    public String getExplanation(String type, int question, int explanation) {
        // explanation is an index into that question's explanations list.
        return (type.equals("quizz")) ? mGame.quizz.questions.get(question).explanations
                .get(explanation)
                : (type.equals("findDiff")) ? mGame.findDiff.questions
                        .get(question).explanations.get(explanation)
                        : (type.equals("questionPhoto")) ? mGame.questionPhoto.questions
                                .get(question).explanations.get(explanation)
                                : "not found";
    }

    @JavascriptInterface
    public String getImageSolution(String type, int question) {
        return (type.equals("quizz")) ? mGame.quizz.questions.get(question).imageSolution
                : (type.equals("findDiff")) ? mGame.findDiff.questions
                        .get(question).imageSolution
                        : (type.equals("questionPhoto")) ? mGame.questionPhoto.questions
                                .get(question).imageSolution : "";
    }

    @JavascriptInterface
    public String getScore(String type) {
        // Sums valueScore over the stored entries whose POI title and game type both match. Each
        // value must parse as an integer, or parseInt throws.
        int score = 0;
        if (mScores.getScores() != null) {
            for (int i = 0; i < mScores.getScores().size(); i++) {
                if ((mScores.getScores().get(i).poiTitle.equals(mPoi.getTitle()))
                        && (mScores.getScores().get(i).game.equals(type))) {
                    score += Integer.parseInt(mScores.getScores().get(i).valueScore);
                }
            }
        }
        // Example: two matching findDiff entries of "1" and a three-question find-differences part
        // give "2/3". An unknown type gives "".
        return (type.equals("quizz")) ? String
                .valueOf(score) + "/"
                + mGame.quizz.questions.size()
                : (type.equals("findDiff")) ? String
                        .valueOf(score) + "/"
                        + mGame.findDiff.questions.size()
                        : (type.equals("questionPhoto")) ? String
                                .valueOf(score) + "/"
                                + mGame.questionPhoto.questions.size() : "";
    }

    @JavascriptInterface
    public void updateScore(String type, String score, int idQuestion) {
    	System.out.println("updateScore "+type+"/"+score+"/"+idQuestion);
        // The score goes first here, ahead of the type, the POI and the question index.
        mScores.updateScore(score, type, mPoi, idQuestion);
    }

}
