/*
 * Adds swipe browsing through a list of bitmaps to the zoomable image view. A separate
 * GestureDetector sees every touch before the zoom handling in ImageViewTouch. A qualifying fling
 * calls showImage, which shows the neighbouring bitmap, moves the gallery selection and updates or
 * hides the caption. mCurrentPos is kept in step both by setCurrentPos and by setImageBitmap,
 * which looks the bitmap up in the list.
 */
package net.rendavia.orpheodroid.ui.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.List;

import net.rendavia.orpheodroid.utils.imagezoom.ImageViewTouch;

/**
 * Main image of the audio player. A horizontal fling, when the image is not zoomed, shows the
 * previous or next image of the list, selects it in the gallery and shows its caption.
 */
public class AudioView extends ImageViewTouch {
	/**
	 * The distance is in pixels and the velocity in pixels per second, with no density scaling.
	 */
	private static final int MIN_FLING_DISTANCE = 50;
	private static final int MIN_FLING_VELOCITY = 200;

	private Gallery mGallery;
	private List<Bitmap> mBitmaps;
	private TextView mCaptionView;
	private List<String> mCaptions;
	private int mCurrentPos = 0;
	private GestureDetector mFlingDetector;

	public AudioView(Context context) {
		super(context);
		init(context);
	}

	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mFlingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A zoomed image is panned instead.
				if (e1 == null || getScale() > 1f) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Example: dx -120, dy 30 and velocityX -800 pass all three checks and show the
				// next image; a dx of -40, or a mostly vertical move, is ignored.
				if (Math.abs(dx) < MIN_FLING_DISTANCE || Math.abs(dx) < Math.abs(dy)
						|| Math.abs(velocityX) < MIN_FLING_VELOCITY) {
					return false;
				}
				// Moving the finger to the left brings the next image.
				return showImage(dx < 0 ? mCurrentPos + 1 : mCurrentPos - 1);
			}
		});
	}

	/**
	 * Binds the images and captions to browse, the gallery that lists them and the view showing
	 * the captions. The lists are kept, not copied, so later changes are seen.
	 */
	public void setGallery(Gallery gallery, List<Bitmap> bitmaps, TextView captionView, List<String> captions) {
		mGallery = gallery;
		mBitmaps = bitmaps;
		mCaptionView = captionView;
		mCaptions = captions;
	}

	/**
	 * Position of the shown image in the list, from which a fling moves.
	 */
	public void setCurrentPos(int pos) {
		mCurrentPos = pos;
	}

	/**
	 * Also follows images shown from the list without setCurrentPos, like the automatic switch.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null && mBitmaps != null) {
			// Found with indexOf, so only a bitmap from the bound list moves the position; any
			// other bitmap leaves it as it was.
			int pos = mBitmaps.indexOf(bm);
			if (pos >= 0) {
				mCurrentPos = pos;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The fling detector is fed first and on every event, so it sees the whole gesture even
		// when the zoom handling consumes it; the event counts as handled if either of them
		// handled it.
		boolean flung = mFlingDetector.onTouchEvent(event);
		return super.onTouchEvent(event) || flung;
	}

	/**
	 * Shows the image at pos, returns false when there is none.
	 */
	private boolean showImage(int pos) {
		// Out-of-range positions at both ends return false, so flinging past the first or last
		// image does nothing and the fling is reported as unhandled.
		if (mBitmaps == null || pos < 0 || pos >= mBitmaps.size()) {
			return false;
		}
		setImageBitmap(mBitmaps.get(pos));
		mCurrentPos = pos;
		if (mGallery != null) {
			mGallery.setSelection(pos);
		}
		if (mCaptionView != null) {
			// When the caption list is shorter than the bitmap list, the later images get no
			// caption.
			String caption = (mCaptions != null && pos < mCaptions.size()) ? mCaptions.get(pos) : null;
			// Null, empty and whitespace-only captions hide the caption view; INVISIBLE keeps its
			// space, so the layout does not shift.
			if (caption == null || caption.trim().equals("")) {
				mCaptionView.setText("");
				mCaptionView.setVisibility(View.INVISIBLE);
			} else {
				mCaptionView.setText(caption);
				mCaptionView.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}
}
