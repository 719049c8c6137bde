/*
 * Callbacks run synchronously by addBookmark and removeBookmark, after the change has been saved,
 * with the affected code.
 */
package net.rendavia.orpheodroid.model.site;

/**
 * Told by SiteBookmarks of each bookmark added or removed.
 */
public interface ISiteBookmarksListener {
	public abstract void bookmarkAdded(Integer poiCode);

	public abstract void bookmarkRemoved(Integer poiCode);
}
