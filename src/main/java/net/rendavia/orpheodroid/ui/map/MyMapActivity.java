/*
 * Displays one map image of a site and lays a tappable image view over it for every tag of that
 * map. onCreate looks the site up in the application's multi-site, registers a global-layout
 * listener and calls showMap. showMap rebuilds the tag views for the chosen map, and placeTags,
 * run after each layout pass, moves them to their normalized positions over the image as it is
 * actually drawn. Tapping a tag either starts the POI player through the application's intent
 * factory or calls showMap again, in this same activity. mTagViews and mMap.getTags() must stay in
 * the same order, because placeTags pairs them by index.
 */
package net.rendavia.orpheodroid.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.MapLink;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.llatracking.GPSLocationBasedActivity;

/**
 * Shows map "MapID" of the site "SiteID" with its tags at their normalized positions. A tag opens
 * its POI's player or another map. In landscape, when the site uses LLA tracking, the AR GPS view
 * opens.
 */
public class MyMapActivity extends Activity {

	private Site mSite;
	private FrameLayout mLayoutMap;
	private ImageView mMapView;
	/**
	 * Tag views in the same order as mMap.getTags(); showMap removes them from mLayoutMap before
	 * it builds the next set.
	 */
	private List<ImageView> mTagViews = new ArrayList<ImageView>();
	private Map mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymap);

		String siteID = getIntent().getExtras().getString("SiteID");
		mSite = ((OrpheoApplication) getApplicationContext()).getMultiSite().getSite(siteID);
		mLayoutMap = (FrameLayout) findViewById(R.id.layoutMap);
		mMapView = (ImageView) findViewById(R.id.myMapView);
		// Tag views have zero width and height until they are laid out, and the image's on-screen
		// rectangle is only known after layout, so placement is redone after every layout pass.
		mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				placeTags();
			}
		});
		// With no MapID extra, the first map, index 0, is shown.
		showMap(getIntent().getExtras().getInt("MapID", 0));

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mSite.getConf().isSiteUseLLATracking()) {
			Intent intent = new Intent(this, GPSLocationBasedActivity.class);
			intent.putExtra("SiteID", mSite.getId());
			startActivity(intent);
		}
	}

	/**
	 * Builds the file path by plain concatenation, so the site directory string and relativePath
	 * must each end with a separator.
	 */
	private String sitePath(String relativePath, String filename) {
		return mSite.getConf().getSiteDirString() + relativePath + filename;
	}

	/**
	 * Replaces the shown map and its tags by those of the map at this index of getAllMaps().
	 */
	private void showMap(int index) {
		// An index outside getAllMaps() throws here, before any view has changed.
		mMap = mSite.getMaps().getAllMaps().get(index);
		setTitle(mMap.getTitle());
		mMapView.setImageBitmap(BitmapFactory.decodeFile(sitePath(mMap.getImageRelativePath(), mMap.getImageFilename())));
		// The old tags are detached before the new ones are added, so switching maps through a
		// MapLink never leaves tags of the previous map on screen.
		for (ImageView tagView : mTagViews) {
			mLayoutMap.removeView(tagView);
		}
		mTagViews.clear();
		for (final Tag tag : mMap.getTags()) {
			final ImageView tagView = new ImageView(this);
			tagView.setImageBitmap(BitmapFactory.decodeFile(sitePath(tag.getImageRelativePath(), tag.getImageFilename())));
			// Returning false leaves the event unconsumed, so the view's own click handling still
			// runs and the OnClickListener below fires on release.
			tagView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The touch-down image shows while the tag is pressed.
					if (event.getAction() == MotionEvent.ACTION_DOWN && tag.getTouchDownImageFilename() != null) {
						tagView.setImageBitmap(BitmapFactory.decodeFile(sitePath(tag.getTouchDownImageRelativePath(), tag.getTouchDownImageFilename())));
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						// UP and CANCEL both restore the normal image, so the pressed look ends
						// however the touch ends.
						tagView.setImageBitmap(BitmapFactory.decodeFile(sitePath(tag.getImageRelativePath(), tag.getImageFilename())));
					}
					return false;
				}
			});
			tagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(tag);
				}
			});
			mTagViews.add(tagView);
			mLayoutMap.addView(tagView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		// Places at once the views that already have a size; the layout listener corrects the
		// positions once the new tag views have been measured.
		placeTags();
	}

	private void openLink(Tag tag) {
		if (tag.getLink() instanceof PoiLink) {
			// The POI key of a PoiLink is resolved through the site's data; when the factory
			// returns no intent, the tap does nothing.
			Intent intent = ((OrpheoApplication) getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(mSite.getData().getPoi(((PoiLink) tag.getLink()).getPoi()));
			if (intent != null) {
				startActivity(intent);
			}
		} else if (tag.getLink() instanceof MapLink) {
			// A MapLink swaps the map inside this activity instead of starting a new one.
			showMap(((MapLink) tag.getLink()).getMap());
		}
	}

	/**
	 * Centres each tag on its normalized position within the map image as it is drawn.
	 */
	private void placeTags() {
		// Without an image there is no rectangle to place tags on; the layout listener calls again
		// later.
		if (mMapView.getDrawable() == null) {
			return;
		}
		// The drawable bounds, mapped through the image matrix, give the image's rectangle inside
		// the view's padding; the offset turns it into coordinates of the map view's parent, which
		// is what the tag margins are measured in.
		RectF image = new RectF(mMapView.getDrawable().getBounds());
		mMapView.getImageMatrix().mapRect(image);
		image.offset(mMapView.getLeft() + mMapView.getPaddingLeft(), mMapView.getTop() + mMapView.getPaddingTop());
		for (int i = 0; i < mTagViews.size(); i++) {
			ImageView tagView = mTagViews.get(i);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tagView.getLayoutParams();
			// Example: an image drawn from left 10 with width 200, a tag x of 0.5 and a tag view
			// 20 wide give 10 + 100 - 10 = 100, so the tag's centre sits at the image's horizontal
			// middle.
			int left = (int) (image.left + mMap.getTags().get(i).getPosition().getX() * image.width()) - tagView.getWidth() / 2;
			int top = (int) (image.top + mMap.getTags().get(i).getPosition().getY() * image.height()) - tagView.getHeight() / 2;
			// setLayoutParams requests a new layout, which fires the global layout listener again;
			// updating only on a change keeps that from repeating without end.
			if (params.leftMargin != left || params.topMargin != top) {
				params.leftMargin = left;
				params.topMargin = top;
				tagView.setLayoutParams(params);
			}
		}
	}
}
