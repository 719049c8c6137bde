/*
 * Wraps another AbstractCoverFlowImageAdapter: its count is passed through, and createBitmap takes
 * the linked adapter's bitmap and composes a new, taller bitmap with the flipped, fading lower
 * part beneath. CoverFlow.setAdapter sets the gap and ratio before the first bitmap is built;
 * results are cached per position by the base class, so later changes take effect only after
 * notifyDataSetChanged.
 */
package net.rendavia.orpheodroid.ui.coverflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Shows the bitmaps of another adapter with a reflection below them: the image, a transparent gap
 * of reflectionGap pixels, then the lower imageReflectionRatio part of the image flipped
 * vertically and fading out.
 */
public class ReflectingImageAdapter extends AbstractCoverFlowImageAdapter
{
	private final AbstractCoverFlowImageAdapter linkedAdapter;

	private float reflectionGap = CoverFlow.DEFAULT_REFLECTION_GAP;
	private float imageReflectionRatio = CoverFlow.DEFAULT_IMAGE_REFLECTION_RATIO;

	public ReflectingImageAdapter(AbstractCoverFlowImageAdapter linkedAdapter)
	{
		this.linkedAdapter = linkedAdapter;
	}

	public void setReflectionGap(float reflectionGap)
	{
		this.reflectionGap = reflectionGap;
	}

	/**
	 * Part of the image height mirrored below it, 0 for no reflection.
	 */
	public void setImageReflectionRatio(float imageReflectionRatio)
	{
		this.imageReflectionRatio = imageReflectionRatio;
	}

	public int getCount()
	{
		return linkedAdapter.getCount();
	}

	protected Bitmap createBitmap(int position)
	{
		// Goes through the linked adapter's own cache; a null there yields no item here.
		Bitmap original = linkedAdapter.getItem(position);
		if(original == null)
		{
			return null;
		}

		int width = original.getWidth();
		int height = original.getHeight();
		// Truncated: a 200 by 100 image with ratio 0.25 gives 25 reflected rows, while a ratio of
		// 0, or an image only 3 rows high, gives 0.
		int reflectionHeight = (int) (height * imageReflectionRatio);
		if(reflectionHeight <= 0)
		{
			// Nothing to reflect, so the linked adapter's bitmap is returned as it is rather than
			// copied.
			return original;
		}
		// A negative gap counts as none; a gap of 4 makes the 200 by 100 example's reflection
		// start at row 104 and the result 200 by 129.
		int gap = Math.max(0, Math.round(reflectionGap));
		int reflectionTop = height + gap;

		Matrix flip = new Matrix();
		// Mirror matrix applied while copying the bottom rows, so the row nearest the image's edge
		// ends up at the top of the reflection.
		flip.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(original, 0, height - reflectionHeight, width, reflectionHeight, flip, false);

		// A new ARGB_8888 bitmap starts fully transparent, which leaves the gap rows see-through.
		Bitmap result = Bitmap.createBitmap(width, reflectionTop + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, reflectionTop, null);
		// The temporary flipped copy is no longer needed once it is drawn onto the result.
		reflection.recycle();

		// DST_IN keeps the reflection's pixels with the gradient's alpha, fading it to transparent.
		Paint paint = new Paint();
		// Alpha runs from 0x70 at the reflection's top row down to 0 at the bottom; only the alpha
		// matters under DST_IN.
		paint.setShader(new LinearGradient(0, reflectionTop, 0, result.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, reflectionTop, width, result.getHeight(), paint);

		return result;
	}
}
