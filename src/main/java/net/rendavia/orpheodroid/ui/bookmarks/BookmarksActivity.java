/*
 * Shows one site's bookmarked points of interest as a list and lets the user open, add, remove and
 * email them. onCreate finds the site from the "SiteID" intent extra, registers this activity as
 * that site's bookmark listener, and fills a sorted set of visible POIs that are not yet
 * bookmarked. The list adapter keeps no copy and reads the site's bookmark code list on each call.
 * Neither the add dialog nor removeBookmark touches the candidate set or the adapter;
 * bookmarkAdded and bookmarkRemoved do that. Bookmarks are saved on every pause, and the listener
 * is removed in onDestroy.
 */
package net.rendavia.orpheodroid.ui.bookmarks;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.ISiteBookmarksListener;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * The bookmarks activity is used to manage a list of points that could be
 * shared by the user.
 */
public class BookmarksActivity extends ListActivity implements
        ISiteBookmarksListener {
    // //////////////////////////////////////////////////////////////////////////////////////
    // Class fields
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Site handled by this activity
     */
    private Site mSite;

    // Constants used for the menu and the context menu
    private final int MENU_ADD = 0;
    /**
     * MENU_ADD and MENU_SEND are option menu ids matched in onOptionsItemSelected. MENU_REMOVE is
     * the only context menu id and is matched in onContextItemSelected.
     */
    private final int MENU_SEND = 1;
    private final int MENU_REMOVE = 2;

    /**
     * Set of unique bookmarkable point of interest
     */
    private Set<BookmarkItem> mPoisToBookmark = new TreeSet<BookmarkItem>();

    // //////////////////////////////////////////////////////////////////////////////////////
    // Activity Callbacks
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set content view
        setContentView(R.layout.bookmarks);
        // Retrieve site ID from intent
        String siteID = getIntent().getExtras().getString("SiteID");
        // Get the site from the ID
        mSite = ((OrpheoApplication) getApplicationContext()).getMultiSite()
                .getSite(siteID);
        // Register the to site bookmark changes listening
        mSite.getBookmarks().addBookmarkListener(this);
        // Register the context menu for the list
        registerForContextMenu(getListView());
        // Retrieve the site bookmarks list
        List<Integer> bookmarks = mSite.getBookmarks().getBookmarks();
        // Retrieve the site POI list
        List<Poi> pois = mSite.getData().getPois();
        // Keep each visible POI that is not bookmarked yet
        Iterator<Poi> ite = pois.iterator();
        // Hidden POIs never become candidates. contains() on the Integer list compares by value,
        // so a boxed code matches a bookmark that holds the same number.
        while (ite.hasNext()) {
            Poi poi = ite.next();
            if (!poi.isHidden()
                    && !bookmarks.contains(new Integer(poi.getCode()))) {
                // The TreeSet orders candidates by title, then by code, so the add dialog lists
                // them alphabetically. Two POIs with the same title but different codes are both
                // kept.
                mPoisToBookmark.add(new BookmarkItem(poi.getTitle(), poi.getCode()));
            }
        }
        // Set the list adapter, it will pull data from the site bookmark list
        setListAdapter(new BookmarkAdapter(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If flag running debug app not set, we send an event to track view
        // using google analytics
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // Tracking runs only when the FLAG_DEBUGGABLE bit is clear, so debuggable builds send
            // no page views.
            EasyTracker.getInstance().activityStart(this);
            EasyTracker.getTracker().trackView("Bookmarks");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Flush statistics event to Google Analytics
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // Uses the same condition as onStart, so each tracker start is paired with a stop.
            EasyTracker.getInstance().activityStop(this);
        }
    }

    /**
     * Has three outcomes. If the config makes back kill the app, it either asks for confirmation
     * or at once finishes the parent activity and exits the process. Otherwise it opens the home
     * screen and leaves this activity running.
     */
    @Override
    public void onBackPressed() {
        // Implements back button behavior according to configuration options
        if (mSite.getConf().isSiteBackButtonKillApp()) {
            if (mSite.getConf().isSiteBackButtonAskConfirmation()) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, but only the positive button acts.
                        // Cancel just dismisses the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getParent().finish();
                                System.exit(0);
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        getResources()
                                .getString(R.string.Dialog_confirmQuit))
                        .setPositiveButton(
                                getResources().getString(
                                        R.string.Dialog_Ok),
                                dialogClickListener)
                        .setNegativeButton(
                                getResources().getString(
                                        R.string.Dialog_Cancel),
                                dialogClickListener).show();
            } else {
                getParent().finish();
                System.exit(0);
            }
        } else {
            // The activity is not finished, so returning to the app shows the same list.
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(setIntent);
        }
    }

    /**
     * Removes the listener added in onCreate before the activity goes away, so the site's bookmark
     * store stops calling back into it.
     */
    @Override
    protected void onDestroy() {
        // Unregister site bookmark listener
        mSite.getBookmarks().removeBookmarkListener(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Unless the site config disables menu rotation, each resume resets the orientation to
        // unspecified so the system chooses it.
        Log.v("BOOK", "onResume BookmarksActivity");
        //Handle menu orientation
        if (!mSite.getConf().isSiteDisableRotationMenu())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps additions and removals made here even if the activity is
        // later killed without onDestroy.
        Log.v("BOOK", "onPause BookmarksActivity");
        // Save bookmark modifications
        mSite.getBookmarks().save();
        super.onPause();
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // ListActivity Methods
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Get the POI code
        Integer code = (Integer) getListAdapter().getItem(position);
        // Get the POI
        Poi poi = mSite.getData().getPoi(code);
        // Retrieve the player intent factory in order to get the relevant
        // intent for the POI
        Intent intent = ((OrpheoApplication) getApplicationContext())
                .getPlayerIntentFactory().createPlayerIntent(poi);

        // The adapter's getItem gives the POI code. The factory may return null for a POI it has
        // no player for, and then the click does nothing.
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // Menu Methods
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items so the menu can still be shown. Its items are built in
        // onPrepareOptionsMenu because they depend on the current state.
        return true;
    }

    /**
     * Clears and rebuilds the menu on each opening. Add appears only while candidates remain, and
     * Send only while at least one bookmark exists. Send's order value of 1 places it after Add.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Remove all previous menu items
        menu.clear();
        // Add new item for POI to be bookmarked
        if (mPoisToBookmark.size() > 0)
            menu.add(Menu.NONE, MENU_ADD, Menu.NONE,
                    R.string.Bookmarks_AddBookmark).setIcon(
                    android.R.drawable.ic_menu_add);

        // Add option to send bookmarks via email if there is at least one
        if (mSite.getBookmarks().getBookmarks().size() > 0)
            menu.add(Menu.NONE, MENU_SEND, 1,
                    R.string.Bookmarks_SendBookmarks).setIcon(
                    android.R.drawable.ic_menu_send);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.position indexes the same bookmark list the adapter reads, so it picks the POI
        // shown in the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Retrieve POI
        Integer code = mSite.getBookmarks().getBookmarks().get(info.position);
        Poi poi = mSite.getData().getPoi(code);
        // Define the title of the context menu
        menu.setHeaderTitle(poi.getTitle());
        // Add a delete bookmark menu item
        menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE,
                R.string.Bookmarks_RemoveBookmark);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case MENU_ADD:
                showAddBookmarkDialog();
                break;

            case MENU_SEND:
                sendBookmarks();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case MENU_REMOVE:
                // info.id is the value from getItemId, which returns the position, so it is a
                // valid index into the bookmark list.
                Integer code = mSite.getBookmarks().getBookmarks()
                        .get((int) info.id);
                removeBookmark(code);
                break;

            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Open a Dialog to add one bookmark
     */
    private void showAddBookmarkDialog() {
        String title = getResources().getString(
                R.string.Bookmarks_PickBookmarkTitle);
        // The array is sized to the set and filled in the set's iteration order, so entry i is the
        // i-th item by title and then code.
        CharSequence[] items = new CharSequence[mPoisToBookmark.size()];

        // Build the item list for string purpose
        int index = 0;
        Iterator<BookmarkItem> ite = mPoisToBookmark.iterator();
        while (ite.hasNext()) {
            BookmarkItem item = ite.next();
            items[index] = item.getTitle();
            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped entry. The set is walked again in the same
                // order to find the item at that index. For example, with candidates ("Abbey",7)
                // and ("Bridge",3), which = 1 adds code 3. This holds only if the set is unchanged
                // between building the dialog and the tap.
                int index = 0;
                boolean found = false;
                Iterator<BookmarkItem> ite = mPoisToBookmark.iterator();
                while (ite.hasNext() && !found) {
                    BookmarkItem selectedBookmark = ite.next();
                    if (index == which) {
                        int code = selectedBookmark.getCode();
                        mSite.getBookmarks().addBookmark(new Integer(code));
                        found = true;
                    }
                    index++;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Open a mail tool with the list of bookmark already written
     */
    private void sendBookmarks() {
        String emailTo;
        String emailMsg;
        String emailSubject;

        // The recipient comes from a string resource. No mail intent is sent when it is null, but
        // the body is still built.
        emailTo = getResources().getString(R.string.SiteBookmarksEmail);
        emailMsg = getResources().getString(R.string.Bookmarks_EmailMessage);
        emailSubject = getResources().getString(R.string.Bookmarks_EmailSubject);

        // The body is the configured message followed by one line per bookmark in list order, for
        // example "\n - 12 : Tower" for code 12.
        StringBuilder msg = new StringBuilder(emailMsg);
        for (Integer code : mSite.getBookmarks().getBookmarks()) {
            Poi poi = mSite.getData().getPoi(code);
            msg.append("\n - ");
            msg.append(poi.getCode());
            msg.append(" : ");
            msg.append(poi.getTitle());
        }

        if (emailTo != null) {
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
            i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            i.putExtra(Intent.EXTRA_TEXT, msg.toString());
            startActivityForResult(i, 1);
        }
    }

    /**
     * Only changes the site's store. The list, candidate set and toast are updated in
     * bookmarkRemoved.
     */
    private void removeBookmark(Integer code) {
        mSite.getBookmarks().removeBookmark(code);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // ISiteBookmarksListener interface
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    // This method is called when a new bookmark has been added
    public void bookmarkAdded(Integer poiCode) {
        // An unknown code gives a null POI, and then nothing changes and no toast appears. A new
        // BookmarkItem with the same title and code is used for removal. TreeSet finds entries
        // through compareTo, not equals, so this removes the matching candidate.
        Poi poi = mSite.getData().getPoi(poiCode);
        if (poi != null) {
            mPoisToBookmark.remove(new BookmarkItem(poi.getTitle(), poi
                    .getCode()));
            BookmarkAdapter adapter = (BookmarkAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
            String text = getResources().getString(
                    R.string.Bookmarks_BookmarkAdded);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    // This method is called when a bookmark has been removed
    public void bookmarkRemoved(Integer poiCode) {
        Poi poi = mSite.getData().getPoi(poiCode);
        if (poi != null) {
            // Makes the POI a candidate again, so the Add menu item and dialog offer it.
            mPoisToBookmark.add(new BookmarkItem(poi.getTitle(), poi.getCode()));
            BookmarkAdapter adapter = (BookmarkAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
            String text = getResources().getString(
                    R.string.Bookmarks_BookmarkRemoved);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // BookmarkAdapter inner class
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * This adapter holds the bookmark list
     */
    private class BookmarkAdapter extends BaseAdapter {
        /**
         * The inflater is created once from the activity context and reused for every row.
         */
        private LayoutInflater mInflater;

        public BookmarkAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the live bookmark list, so notifyDataSetChanged is enough to show additions
            // and removals.
            return mSite.getBookmarks().getBookmarks().size();
        }

        @Override
        public Object getItem(int position) {
            return mSite.getBookmarks().getBookmarks().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, which onContextItemSelected relies on to index the
            // bookmark list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layoutItem;
            // Reuses a recycled row when one is given and inflates the poi layout only for new
            // rows.
            if (convertView == null) {
                layoutItem = (RelativeLayout) mInflater.inflate(R.layout.poi,
                        parent, false);
            } else {
                layoutItem = (RelativeLayout) convertView;
            }

            // Get the POI code
            Integer code = mSite.getBookmarks().getBookmarks().get(position);
            // Retrieve the POI object
            Poi poi = mSite.getData().getPoi(code);
            // Set application def variable and get the MultiSite
            OrpheoApplication app = (OrpheoApplication) getApplicationContext();
            // The config comes from the POI's own site id, not from mSite, so thumbnails resolve
            // against the site that owns the POI.
            SiteConf conf = app.getMultiSite().getSite(poi.getSiteID()).getConf();
            // Set thumbnail image
            ImageView thumbnail = (ImageView) layoutItem
                    .findViewById(R.id.thumbnailImageView);
            boolean foundImage = false;
            if (conf.hasEmbeddedData()) {
                // For embedded data, the resource name is the POI filename with every dot replaced
                // by an underscore, plus a suffix. For example, "intro.mp3" becomes
                // "intro_mp3_listthumbnail.png".
                Bitmap bitmap = conf.resourceBitmap(poi.getFilename().replace('.', '_')+"_listthumbnail.png", poi.getRelativePath());
                if (bitmap != null) {
                    thumbnail.setImageBitmap(bitmap);
                    foundImage = true;
                }
            } else {
                // Without embedded data, the thumbnail is a file next to the POI's resource path.
                // It is used only if that file exists.
                String thumbnailFilename = conf.resourceFilePath(poi) + "_listThumbnail.png";
                File thumbnailFile = new File(thumbnailFilename);
                if (thumbnailFile.exists()) {
                    thumbnail.setImageURI(Uri.fromFile(thumbnailFile));
                    foundImage = true;
                }
            }
            // Falls back to a drawable chosen by POI type. Any other type leaves the drawable
            // null, which clears whatever image a recycled row still showed.
            if (!foundImage) {
                Drawable defaultThumbnail = null;
                switch (poi.getType()) {
                    case AUDIO:
                        defaultThumbnail = getResources().getDrawable(R.drawable.thumbnail_audio);
                        break;

                    case VIDEO:
                        defaultThumbnail = getResources().getDrawable(R.drawable.thumbnail_video);
                        break;

                    case HTML:
                        defaultThumbnail = getResources().getDrawable(R.drawable.thumbnail_html);
                        break;

                    case TEXT:
                        defaultThumbnail = getResources().getDrawable(R.drawable.thumbnail_text);
                        break;
                }
                thumbnail.setImageDrawable(defaultThumbnail);
            }
            // Set POI title text
            TextView title = (TextView) layoutItem
                    .findViewById(R.id.titleTextView);
            title.setText(poi.getTitle());

            // Don't display accessory icon for bookmarks
            ImageView accessory = (ImageView) layoutItem
                    .findViewById(R.id.accessoryImageView);
            // The poi row layout has an accessory icon. Setting it to null hides it here,
            // including on recycled rows.
            accessory.setImageDrawable(null);

            return layoutItem;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // BookmarkItem inner class
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Container to manage unique bookmarkable item
     */
    private class BookmarkItem implements Comparable<BookmarkItem> {
        /**
         * Holds a candidate's title and code. Instances are compared only through compareTo, which
         * the TreeSet uses both for ordering and for finding entries to remove.
         */
        private String mTitle;
        private int mCode;

        /**
         * Constructor
         */
        public BookmarkItem(String title, int code) {
            mTitle = title;
            mCode = code;
        }

        /**
         * Accessor on bookmarkable item title
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * Accessor on bookmarkable item code
         */
        public int getCode() {
            return mCode;
        }

        @Override
        public int compareTo(BookmarkItem another) {
            // Orders by title first and uses the code difference only to break ties. For example,
            // ("Bridge",3) against ("Bridge",9) gives -6, so both stay in the set.
            int res = this.mTitle.compareTo(another.mTitle);
            if (res == 0)
                res = this.mCode - another.mCode;
            return res;
        }
    }
}
