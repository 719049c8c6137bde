/*
 * Plain data record with public fields; SiteScores fills it from scores.xml and writes it back.
 */
package net.rendavia.orpheodroid.model;

/**
 * One answered game question: the game kind ("quizz", "findDiff", "questionPhoto"), the game
 * POI's title, the question's index and the points it earned.
 */
public class Score
{
	public String game;
	public String poiTitle;
	public int question;
	public String valueScore;
}
