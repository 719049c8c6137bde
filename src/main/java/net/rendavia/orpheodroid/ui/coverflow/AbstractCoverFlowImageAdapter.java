/*
 * Base adapter for image galleries: subclasses supply getCount and createBitmap, and getItem
 * caches what createBitmap returns per position through weak references. getView wraps that bitmap
 * in an ImageView sized from setWidth and setHeight. notifyDataSetChanged drops the cache so that
 * later getItem calls rebuild the bitmaps.
 */
package net.rendavia.orpheodroid.ui.coverflow;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter of a cover flow: each item is an ImageView showing the bitmap built by createBitmap.
 * Bitmaps are cached by position, weakly so the cache alone does not keep them in memory.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter
{
	/**
	 * Keyed by position; entries are removed only by notifyDataSetChanged, while their bitmaps may
	 * be collected at any time.
	 */
	private final Map<Integer, WeakReference<Bitmap>> bitmapCache = new HashMap<Integer, WeakReference<Bitmap>>();

	/**
	 * Item size in pixels, 0 meaning wrap content.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Builds the bitmap shown at the given position, may return null.
	 */
	protected abstract Bitmap createBitmap(int position);

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Synchronized with the cache clearing in notifyDataSetChanged. A missing, collected or
	 * recycled bitmap is rebuilt; a null from createBitmap is cached too but reads back as null,
	 * so it is retried on the next call.
	 */
	public synchronized Bitmap getItem(int position)
	{
		WeakReference<Bitmap> ref = bitmapCache.get(position);
		Bitmap bitmap = (ref == null) ? null : ref.get();
		if(bitmap == null || bitmap.isRecycled())
		{
			bitmap = createBitmap(position);
			bitmapCache.put(position, new WeakReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		// Reuses any ImageView the Gallery hands back; any other view is ignored and a new
		// ImageView is made.
		if(convertView instanceof ImageView)
		{
			imageView = (ImageView) convertView;
		}
		else
		{
			imageView = new ImageView(parent.getContext());
		}
		// Parameters are reset on every call so size changes reach reused views; a width or height
		// of 0 or less means WRAP_CONTENT, and Gallery.LayoutParams match the Gallery parent.
		imageView.setLayoutParams(new Gallery.LayoutParams(
				width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
				height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(getItem(position));
		return imageView;
	}

	/**
	 * Positions may now map to other bitmaps, so the cache is dropped.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		// The lock covers only the clearing, so observers are notified without holding it.
		synchronized(this)
		{
			bitmapCache.clear();
		}
		super.notifyDataSetChanged();
	}
}
