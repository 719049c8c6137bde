/*
 * Loads a game description file from the given path with GameXMLHandler and keeps the quizz,
 * find-differences and photo-question parts it produces. Any failure, such as a missing file or a
 * parse error, is only logged, leaving those fields null, so callers must check them. The
 * point-of-interest title is not read from the file; it is set afterwards through setGamePoiTitle.
 */
package net.rendavia.orpheodroid.model.site;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.model.FindDiff;
import net.rendavia.orpheodroid.model.QuestionPhoto;
import net.rendavia.orpheodroid.model.Quizz;

public class SiteGame {
	public String gamePoiTitle;
	
	public  Quizz quizz;
	public  FindDiff findDiff;
	public  QuestionPhoto questionPhoto;
	
	public SiteGame(String path) {

		try {
			SAXParserFactory fabrique;
			fabrique = SAXParserFactory.newInstance();
			fabrique.setNamespaceAware(true);
			SAXParser parseur;
			GameXMLHandler gestionnaire;
			InputStream input;
			parseur = fabrique.newSAXParser();
			gestionnaire = new GameXMLHandler();

			// parse the game file
			File file = new File(path);
            // FileInputStream throws when the file is missing, which is caught below and leaves
            // every game field null.
            input = new FileInputStream(file);
            if (input != null) {
                try {
                    parseur.parse(input, gestionnaire);
                } finally {
                    input.close();
                }
                // The fields are filled only after a successful parse and after the stream is
                // closed.
                quizz = gestionnaire.getQuizz();
                findDiff = gestionnaire.getFindDiff();
                questionPhoto = gestionnaire.getQuestionphoto();
            }

		} catch (Exception e) {
				Log.w("Game", "Failed to load Game");
		}	
	} 
	
	public void setGamePoiTitle(String title) {
		gamePoiTitle = title;
	}
}
