/*
 * Gallery that enables static child transformations so that every child is drawn through
 * getChildStaticTransformation, which turns it by an angle proportional to its distance from the
 * gallery's centre and moves it nearer the viewer as it approaches the centre. Size and reflection
 * settings are read once in the constructor and reach an adapter only when setAdapter is called
 * with it.
 */
package net.rendavia.orpheodroid.ui.coverflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import net.rendavia.orpheodroid.R;

/**
 * Gallery whose side items are turned around their vertical axis, more the farther they are from
 * the centre, while the centre item is slightly zoomed.
 *
 * The styleable CoverFlow attributes (imageWidth, imageHeight, withReflection, reflectionGap,
 * imageReflectionRatio) are passed to the adapter given to setAdapter when it is an
 * AbstractCoverFlowImageAdapter or a ReflectingImageAdapter.
 */
public class CoverFlow extends Gallery
{
	/**
	 * Package-visible so that ReflectingImageAdapter starts from the same defaults: a 4 pixel gap
	 * and a reflection a quarter of the image height.
	 */
	static final float DEFAULT_REFLECTION_GAP = 4;
	static final float DEFAULT_IMAGE_REFLECTION_RATIO = 0.25f;

	/**
	 * Largest rotation, in degrees, reached one item width away from the centre.
	 */
	private static final int MAX_ROTATION_ANGLE = 60;
	/**
	 * Distance the centre item is brought towards the camera, in pixels.
	 */
	private static final float MAX_ZOOM = 60;

	/**
	 * One Camera is reused for all children; transformChild saves and restores it so no transform
	 * carries over from one child to the next.
	 */
	private final Camera camera = new Camera();

	/**
	 * Image size in pixels, 0 when not set.
	 */
	private int imageWidth;
	private int imageHeight;
	private boolean withReflection = true;
	private float reflectionGap = DEFAULT_REFLECTION_GAP;
	private float imageReflectionRatio = DEFAULT_IMAGE_REFLECTION_RATIO;

	public CoverFlow(Context context)
	{
		super(context);
		// Without this, Gallery never asks getChildStaticTransformation for a child's transform.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs)
	{
		// Delegates with the platform galleryStyle attribute as the default style, so inflated
		// views keep Gallery's usual look.
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);

		// Attributes fall back to the defaults above; a size of 0 means the adapter's size is left
		// unset.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlow, defStyle, 0);
		try
		{
			imageWidth = a.getDimensionPixelSize(R.styleable.CoverFlow_imageWidth, 0);
			imageHeight = a.getDimensionPixelSize(R.styleable.CoverFlow_imageHeight, 0);
			withReflection = a.getBoolean(R.styleable.CoverFlow_withReflection, true);
			reflectionGap = a.getDimension(R.styleable.CoverFlow_reflectionGap, DEFAULT_REFLECTION_GAP);
			imageReflectionRatio = a.getFloat(R.styleable.CoverFlow_imageReflectionRatio, DEFAULT_IMAGE_REFLECTION_RATIO);
		}
		finally
		{
			// The TypedArray is recycled even if reading an attribute fails.
			a.recycle();
		}
	}

	/**
	 * Configures a cover flow adapter with this view's attributes before showing it. Without
	 * reflection a ReflectingImageAdapter shows the plain images.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		if(adapter instanceof AbstractCoverFlowImageAdapter)
		{
			// These stay 0 for adapters that do not reflect, or when reflection is off, so the
			// height set below is then the image height alone.
			float ratio = 0;
			float gap = 0;
			if(adapter instanceof ReflectingImageAdapter)
			{
				if(withReflection)
				{
					ratio = imageReflectionRatio;
					gap = reflectionGap;
				}
				((ReflectingImageAdapter) adapter).setReflectionGap(gap);
				((ReflectingImageAdapter) adapter).setImageReflectionRatio(ratio);
			}

			AbstractCoverFlowImageAdapter imageAdapter = (AbstractCoverFlowImageAdapter) adapter;
			if(imageWidth > 0)
			{
				imageAdapter.setWidth(imageWidth);
			}
			// Example: imageHeight 200, ratio 0.25 and gap 4 give round(200 × 1.25 + 4) = 254;
			// with reflection off, ratio is 0 and the height stays 200.
			if(imageHeight > 0)
			{
				// The reflection is drawn below the image, so the item grows to keep the image
				// itself imageHeight high.
				imageAdapter.setHeight(Math.round(imageHeight * (1 + ratio) + (ratio > 0 ? gap : 0)));
			}
		}
		// Called last so the adapter is configured before the Gallery first asks it for views.
		super.setAdapter(adapter);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		int childWidth = child.getWidth();
		int childCenter = child.getLeft() + childWidth / 2;
		// Centre of the content area inside the padding, in the same coordinates as the child's
		// left edge.
		int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;

		float angle = 0;
		// A child not yet laid out has width 0 and is left unturned, which also avoids a division
		// by zero.
		if(childWidth > 0)
		{
			// Example: gallery centre 400, child width 200. A child centred at 500 gets (400 −
			// 500) / 200 × 60 = −30 degrees, one at 600 gets −60, and one at 700 would get −120
			// and is clamped to −60; children left of centre get positive angles.
			angle = (float) (center - childCenter) / childWidth * MAX_ROTATION_ANGLE;
			angle = Math.max(-MAX_ROTATION_ANGLE, Math.min(MAX_ROTATION_ANGLE, angle));
		}

		// Clearing resets whatever the transformation held from the previous frame before the
		// matrix is rebuilt.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		transformChild(child, t.getMatrix(), angle);
		// Returning true tells the Gallery to apply this transformation when drawing the child.
		return true;
	}

	/**
	 * Turns the child by angle degrees around its vertical centre line, and brings it closer the
	 * nearer it is to the centre.
	 */
	private void transformChild(View child, Matrix matrix, float angle)
	{
		float halfWidth = child.getWidth() / 2f;
		float halfHeight = child.getHeight() / 2f;

		camera.save();
		// Depth falls linearly with the angle: at 0 degrees the child moves 60 pixels towards the
		// viewer, at 30 degrees 30 pixels, and at the full 60 degrees not at all.
		camera.translate(0, 0, -MAX_ZOOM * (1 - Math.abs(angle) / MAX_ROTATION_ANGLE));
		camera.rotateY(angle);
		camera.getMatrix(matrix);
		camera.restore();

		// Moving the centre to the origin before the camera matrix and back after it makes the
		// rotation turn around the child's centre instead of its top-left corner.
		matrix.preTranslate(-halfWidth, -halfHeight);
		matrix.postTranslate(halfWidth, halfHeight);
	}
}
