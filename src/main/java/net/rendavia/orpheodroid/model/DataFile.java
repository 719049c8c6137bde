/*
 * Holds a data file's name and an optional relative path, with the path normalized once when the
 * object is built.
 */
package net.rendavia.orpheodroid.model;

public class DataFile
{
	private String mName;

	private String mRelativePath;

	public DataFile(String name, String relativePath)
	{
		mName = name;
		// Backslashes become forward slashes and spaces become %20, so "a\b c" is stored as
		// "a/b%20c"; a null path throws NullPointerException.
		String normalizedPath = relativePath.replace("\\", "/");
		normalizedPath = normalizedPath.replace(" ", "%20");
		mRelativePath = normalizedPath;
	}

	public DataFile(String name)
	{
		mName = name;
		mRelativePath = null;
	}

	public String getName()
	{
		return mName;
	}

	public String getRelativePath()
	{
		return mRelativePath;
	}
}
