/*
 * Keeps an in-memory list of bookmarked POI codes that load fills from an XML file and that every
 * change writes back in full. addBookmark and removeBookmark change the list, save it, then notify
 * the registered ISiteBookmarksListener objects in order. load must run before the list reflects
 * the file; until then, and after invalidate, the list is empty. Save failures are only logged, so
 * memory and file can differ.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * The POI codes that the user bookmarked, kept in bookmarks.xml in the app's files directory.
 */
public class SiteBookmarks extends Model {
	public static final String BOOKMARKS_FILENAME = "bookmarks.xml";
	static final String TAG = "SiteBookmarks";

	private Context mContext;
	/**
	 * Codes in the order added, which is also the order save writes them.
	 */
	private List<Integer> mBookmarks = new ArrayList<Integer>();
	private List<ISiteBookmarksListener> mListeners = new ArrayList<ISiteBookmarksListener>();

	public SiteBookmarks(SiteConf conf, Context context) {
		mContext = context;
	}

	/**
	 * Resolved on each call from the context's private files directory, so load and save always
	 * use the same path.
	 */
	private File getFile() {
		return new File(mContext.getFilesDir(), BOOKMARKS_FILENAME);
	}

	@Override
	public void load() throws Exception {
		setLoading(true);
		// A fresh list, so a second load does not append to the codes of the first.
		mBookmarks = new ArrayList<Integer>();
		File file = getFile();
		// No file yet means no bookmarks.
		if (file.exists()) {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			// Every bookmark element anywhere in the document counts, whatever its parent, and
			// duplicates in the file are kept.
			NodeList codes = dom.getElementsByTagName("bookmark");
			for (int i = 0; i < codes.getLength(); i++) {
				// Text is trimmed before parsing, so whitespace around a code is accepted;
				// non-numeric text makes Integer.valueOf throw NumberFormatException out of load
				// before setLoaded(true) is reached.
				mBookmarks.add(Integer.valueOf(XMLUtils.getNodeValue((Element) codes.item(i)).trim()));
			}
		}
		setLoading(false);
		setLoaded(true);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Only the in-memory list is emptied; the file stays, so a later load restores it.
		mBookmarks.clear();
		setLoaded(false);
	}

	/**
	 * Serializes the whole list into a string first, then overwrites the file in one write; for
	 * example, codes 3 and 7 give a bookmarks root with two bookmark children holding "3" and "7".
	 * Any exception is logged and swallowed, so callers never learn that a save failed.
	 */
	public void save() {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", false);
			serializer.startTag("", "bookmarks");
			for (Integer code : mBookmarks) {
				serializer.startTag("", "bookmark");
				serializer.text(code.toString());
				serializer.endTag("", "bookmark");
			}
			serializer.endTag("", "bookmarks");
			serializer.endDocument();
			// FileOutputStream truncates the existing file, so removed codes disappear from it.
			FileOutputStream fos = new FileOutputStream(getFile());
			fos.write(writer.toString().getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			Log.e(TAG, "Saving bookmarks failed", e);
		}
	}

	public List<Integer> getBookmarks() {
		return mBookmarks;
	}

	public boolean isBookmarked(int code) {
		// The int is boxed, and Integer equality compares values, so any stored Integer with the
		// same value matches.
		return mBookmarks.contains(code);
	}

	/**
	 * A code already bookmarked is not added twice. Each change is saved at once.
	 */
	public void addBookmark(Integer code) {
		if (!mBookmarks.contains(code)) {
			mBookmarks.add(code);
			save();
			// Iterates over a copy so that a listener may add or remove listeners during its
			// callback without a ConcurrentModificationException.
			for (ISiteBookmarksListener listener : new ArrayList<ISiteBookmarksListener>(mListeners)) {
				listener.bookmarkAdded(code);
			}
		}
	}

	/**
	 * Taking an Integer makes List.remove(Object) run, removing by value; with an int it would be
	 * treated as an index. Only the first equal code goes, and nothing is saved or notified when
	 * the code is absent.
	 */
	public void removeBookmark(Integer code) {
		if (mBookmarks.remove(code)) {
			save();
			for (ISiteBookmarksListener listener : new ArrayList<ISiteBookmarksListener>(mListeners)) {
				listener.bookmarkRemoved(code);
			}
		}
	}

	/**
	 * No duplicate check: a listener added twice is notified twice, and removeBookmarkListener
	 * drops one occurrence at a time.
	 */
	public void addBookmarkListener(ISiteBookmarksListener listener) {
		mListeners.add(listener);
	}

	public void removeBookmarkListener(ISiteBookmarksListener listener) {
		mListeners.remove(listener);
	}
}
