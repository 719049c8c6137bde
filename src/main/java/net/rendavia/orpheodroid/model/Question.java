/*
 * Quiz question data: an id, subject text and image, a list of suggestions, an integer answer, a
 * list of explanations and a solution image; both lists start empty.
 */
package net.rendavia.orpheodroid.model;

import java.util.ArrayList;
import java.util.List;

public class Question
{
	public int id;
	public String subject ;
	public String image ;
	public List<String> suggestions = new ArrayList<String>() ;
	public int answer ;
	public List<String> explanations = new ArrayList<String>();
	public String imageSolution ;
}
