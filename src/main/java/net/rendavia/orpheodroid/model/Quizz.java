/*
 * Plain data holder: a public list of Question objects and nothing more.
 */
package net.rendavia.orpheodroid.model;

import java.util.List;

public class Quizz
{
	public List<Question> questions;
}
