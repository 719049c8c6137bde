/*
 * Implements pinch, double-tap and drag zoom on an ImageView that draws through its image matrix.
 * The shown matrix is always mBaseMatrix, which fits the drawable into the padded view, followed
 * by mSuppMatrix, which holds the user's zoom and pan. resetMatrix rebuilds the first and clears
 * the second whenever the image, the fit mode or the layout changes. Each gesture edits
 * mSuppMatrix and calls applyMatrix, which pulls the image back into view before setting the image
 * matrix. getScale reads the zoom straight from mSuppMatrix, so it stays 1 until the user zooms.
 */
package net.rendavia.orpheodroid.utils.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView zoomed by touch: pinch to zoom, double tap to toggle the zoom, drag to pan while
 * zoomed. The image is fitted to the view, then the user's zoom and pan are applied on top.
 *
 * A plain tap is not consumed, so the enclosing activity's onTouchEvent still gets its ACTION_UP.
 */
public class ImageViewTouch extends ImageView {
	/**
	 * Zoom limits relative to the fitted size; zoomBy never goes below 1, so the image cannot
	 * shrink past its fit.
	 */
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	/** Fits the image to the view. */
	private final Matrix mBaseMatrix = new Matrix();
	/** User zoom and pan, applied after mBaseMatrix. */
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Scratch matrix holding the product that is handed to setImageMatrix.
	 */
	private final Matrix mDisplayMatrix = new Matrix();

	/**
	 * Read only by resetMatrix.
	 */
	private boolean mFitToScreen = true;
	/** True once the current touch has zoomed or scrolled, so it is not a tap. */
	private boolean mMoved;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix,
		// which every zoom and pan here relies on.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// getScaleFactor is the change since the previous scale event, so successive calls
				// multiply up to the pinch's total.
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles: any zoom above 1 returns to the fit, otherwise it zooms to 2 around the
				// tap; for example, at scale 2.5 the factor is 1 / 2.5 = 0.4.
				float target = getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM;
				zoomBy(target / getScale(), e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Set even when nothing pans, so a drag on an unzoomed image still isn't treated
				// as a tap.
				mMoved = true;
				// distanceX and distanceY are the last position minus the new one, hence the
				// negation; panning is skipped during a pinch so the two gestures don't both move
				// the image.
				if (!mScaleDetector.isInProgress() && getScale() > 1f) {
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
	}

	/**
	 * With true the image is scaled up or down to fill the view (keeping its ratio), with false it
	 * is only scaled down when bigger than the view. Resets the zoom.
	 */
	public void setFitToScreen(boolean fitToScreen) {
		mFitToScreen = fitToScreen;
		resetMatrix();
	}

	/**
	 * Drops the image and resets the zoom.
	 */
	public void clear() {
		setImageDrawable(null);
	}

	/**
	 * User zoom factor, 1 when the image is just fitted.
	 */
	public float getScale() {
		// The zoom is uniform, so the X scale entry is the zoom factor; pan translations don't
		// affect it.
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a real change of size or position refits the image, which also drops the user's
		// zoom.
		if (changed) {
			resetMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// mMoved belongs to one gesture and is cleared at each new touch.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mMoved = false;
		}
		mScaleDetector.onTouchEvent(event);
		boolean handled = mGestureDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// An UP that ends a zoom, a scroll or a handled gesture is consumed, while a plain
			// tap's UP returns false and passes on to the activity.
			return handled || mMoved;
		}
		// ACTION_DOWN must be consumed for the rest of the gesture to come here.
		return true;
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		mMoved = true;
		float scale = getScale();
		// Example: at scale 3, a factor of 2 is clamped to 4, so the matrix is scaled by 4 / 3
		// around the focus; the focus is shifted by the padding because the image matrix works
		// inside the padded area.
		float target = Math.max(1f, Math.min(MAX_ZOOM, scale * factor));
		mSuppMatrix.postScale(target / scale, target / scale,
				focusX - getPaddingLeft(), focusY - getPaddingTop());
		applyMatrix();
	}

	private void resetMatrix() {
		// ImageView's constructor may set an image before this class's fields exist.
		if (mSuppMatrix == null) {
			return;
		}
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		Drawable drawable = getDrawable();
		// The sizes exclude the padding, which is the area the image matrix draws into.
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout, with no image, or with a drawable of no intrinsic size, the base matrix
		// stays the identity.
		if (drawable != null && viewWidth > 0 && viewHeight > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float width = drawable.getIntrinsicWidth();
			float height = drawable.getIntrinsicHeight();
			// Example: a 1000 by 500 image in a 400 by 400 area gives scale min(0.4, 0.8) = 0.4, a
			// 400 by 200 image moved down by 100 to centre it.
			float scale = Math.min(viewWidth / width, viewHeight / height);
			if (!mFitToScreen) {
				// Without fit-to-screen, a 200 by 100 image in the same area keeps scale 1 and is
				// centred at 100, 150.
				scale = Math.min(scale, 1f);
			}
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
		}
		applyMatrix();
	}

	/**
	 * Keeps the image on screen (centred along a side smaller than the view, edges against the
	 * view's otherwise), then shows it.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null && getWidth() > 0 && getHeight() > 0) {
			// The correction is added to mSuppMatrix itself, so later gestures start from the
			// corrected position.
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mDisplayMatrix.mapRect(rect);
			float dx = offset(rect.left, rect.right, getWidth() - getPaddingLeft() - getPaddingRight());
			float dy = offset(rect.top, rect.bottom, getHeight() - getPaddingTop() - getPaddingBottom());
			mSuppMatrix.postTranslate(dx, dy);
		}
		// Recomputed so the shown matrix includes the correction; it is also reached when there is
		// no drawable or size, giving the uncorrected product.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	/**
	 * Gives the shift along one axis that brings the mapped image edges start and end into
	 * 0..size. Example: start 30, end 130 and size 400 give (400 - 100) / 2 - 30 = 120, centring
	 * the image at 150; an image longer than size only moves when a gap would show at one edge.
	 */
	private static float offset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
