/*
 * Keeps the game scores as a list keyed by game kind, POI title and question index, read from an
 * XML file by the constructor and rewritten in full on every updateScore. find does the key lookup
 * used by both isScoreExist and updateScore. The list stays null when no file exists or reading it
 * fails, and resetScores returns to that state by deleting the file; updateScore creates the list
 * on first use.
 */
package net.rendavia.orpheodroid.model.site;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Score;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * The game scores, one per answered question, kept in scores.xml in the app's files directory.
 * Read when made; getScores() is null until a score exists.
 */
public class SiteScores {
	public static final String SCORES_FILENAME = "scores.xml";
	static final String TAG = "SiteScores";

	/**
	 * Resolved once in the constructor from the site's context files directory.
	 */
	private File mFile;
	/**
	 * Null means no scores; an existing file with no score elements gives an empty, non-null list.
	 */
	private List<Score> mScores;

	public SiteScores(Site site) {
		mFile = new File(site.getConf().getContext().getFilesDir(), SCORES_FILENAME);
		if (mFile.exists()) {
			try {
				Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mFile);
				// Every score element in the document is read, whatever its parent.
				NodeList scores = dom.getElementsByTagName("score");
				mScores = new ArrayList<Score>();
				for (int i = 0; i < scores.getLength(); i++) {
					Element element = (Element) scores.item(i);
					Score score = new Score();
					score.game = value(element, "game");
					score.poiTitle = value(element, "poiTitle");
					// A non-numeric question, or a score missing one of its four children, throws
					// and lands in the catch below.
					score.question = Integer.parseInt(value(element, "question"));
					score.valueScore = value(element, "value");
					mScores.add(score);
				}
			} catch (Exception e) {
				Log.w(TAG, "Failed to read scores", e);
				// Any failure drops every score read so far, not only the bad entry; the file
				// itself is not touched.
				mScores = null;
			}
		}
	}

	/**
	 * Returns the text of the first descendant with that name; when there is none, item(0) is null
	 * and getTextContent throws a NullPointerException.
	 */
	private static String value(Element parent, String name) {
		return parent.getElementsByTagName(name).item(0).getTextContent();
	}

	public List<Score> getScores() {
		return mScores;
	}

	public boolean isScoreExist(String type, Poi poi, int idQuestion) {
		return find(type, poi, idQuestion) != null;
	}

	/**
	 * Linear search that matches a POI by its title alone, so POIs with equal titles share scores;
	 * returns the first match, or null when the list is null or holds no match.
	 */
	private Score find(String type, Poi poi, int idQuestion) {
		if (mScores != null) {
			for (Score score : mScores) {
				if (score.game.equals(type) && score.poiTitle.equals(poi.getTitle()) && score.question == idQuestion) {
					return score;
				}
			}
		}
		return null;
	}

	/**
	 * Records the points of one question, replacing any earlier score for it, and saves.
	 */
	public void updateScore(String value, String type, Poi poi, int idQuestion) {
		// For example, updateScore("5", "quizz", poi, 2) followed by updateScore("3", "quizz",
		// poi, 2) leaves a single entry whose value is "3".
		Score score = find(type, poi, idQuestion);
		if (score == null) {
			score = new Score();
			score.game = type;
			score.poiTitle = poi.getTitle();
			score.question = idQuestion;
			// Null after a missing file, a failed read or resetScores, so the list is created here
			// on first use.
			if (mScores == null) {
				mScores = new ArrayList<Score>();
			}
			mScores.add(score);
		}
		score.valueScore = value;
		// Runs only once the list is non-null, which save relies on when it iterates.
		save();
	}

	public void resetScores() {
		// Memory and file both return to the no-scores state that the constructor sees when the
		// file is missing.
		mScores = null;
		mFile.delete();
	}

	/**
	 * Writes the same layout the constructor reads: each score element holds game, poiTitle,
	 * question and value children, so a saved file reads back to equal scores. The text is built
	 * in a string and written over the file in one write; errors are only logged.
	 */
	private void save() {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", false);
			serializer.startTag("", "scores");
			for (Score score : mScores) {
				serializer.startTag("", "score");
				serializer.startTag("", "game").text(score.game).endTag("", "game");
				serializer.startTag("", "poiTitle").text(score.poiTitle).endTag("", "poiTitle");
				serializer.startTag("", "question").text(String.valueOf(score.question)).endTag("", "question");
				serializer.startTag("", "value").text(score.valueScore).endTag("", "value");
				serializer.endTag("", "score");
			}
			serializer.endTag("", "scores");
			serializer.endDocument();
			FileOutputStream fos = new FileOutputStream(mFile);
			fos.write(writer.toString().getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			Log.e(TAG, "Saving scores failed", e);
		}
	}
}
