/*
 * Base class for loadable models that keeps loaded, loading and outdated flags plus progress
 * counters, and sends each load event to the registered listeners in the order they were added.
 * Subclasses supply load and must call the setters and the did methods themselves, because nothing
 * here links a flag change to an event.
 */
package net.rendavia.orpheodroid.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Model implements IModel
{
	/**
	 * Duplicates are kept, so a listener added twice is notified twice, and removeListener drops
	 * only the first match; a callback must not add or remove listeners, since the for-each loops
	 * below would then throw ConcurrentModificationException.
	 */
	private List<IModelListener> mListeners = new ArrayList<IModelListener>();

	private boolean mIsLoaded = false;

	private boolean mIsLoading = false;

	private boolean mIsOutdated = false;

	private int mLoadingProgress;

	private int mMaxLoadingProgress;


	@Override
	public void addListener(IModelListener listener)
	{
		mListeners.add(listener);
	}

	@Override
	public void removeListener(IModelListener listener)
	{
		mListeners.remove(listener);
	}


	@Override
	public boolean isLoaded()
	{
		return mIsLoaded;
	}

	public void setLoaded(boolean isLoaded)
	{
		mIsLoaded = isLoaded;
	}


	@Override
	public boolean isLoading()
	{
		return mIsLoading;
	}

	public void setLoading(boolean isLoading)
	{
		mIsLoading = isLoading;
	}


	@Override
	public boolean isOutdated()
	{
		return mIsOutdated;
	}

	public void setOutdated(boolean isOutdated)
	{
		mIsOutdated = isOutdated;
	}

	
	/**
	 * Both invalidate and cancel do nothing at this level and leave every flag and counter as it
	 * is.
	 */
	@Override
	public void invalidate()
	{
	}

	@Override
	public void cancel()
	{
	}


	public void didStartLoad()
	{
		for(IModelListener listener : mListeners)
		{
			listener.modelDidStartLoad(this);
		}
	}

	public void didFinishLoad()
	{
		for(IModelListener listener : mListeners)
		{
			listener.modelDidFinishLoad(this);
		}
	}

	public void didFailLoadWithError()
	{
		for(IModelListener listener : mListeners)
		{
			listener.modelDidFailLoadWithError(this);
		}
	}

	public void didCancelLoad()
	{
		for(IModelListener listener : mListeners)
		{
			listener.modelDidCancelLoad(this);
		}
	}

	public void didLoadingProgressChange()
	{
		for(IModelListener listener : mListeners)
		{
			listener.modelDidLoadingProgressChange(this);
		}
	}


	@Override
	public int getLoadingProgress()
	{
		return mLoadingProgress;
	}

	/**
	 * Each call notifies all listeners at once, even when the value is unchanged; setting the
	 * maximum below notifies nobody.
	 */
	public void setLoadingProgress(int loadingProgress)
	{
		mLoadingProgress = loadingProgress;
		didLoadingProgressChange();
	}

	@Override
	public int getMaxLoadingProgress()
	{
		return mMaxLoadingProgress;
	}

	public void setMaxLoadingProgress(int maxLoadingProgress)
	{
		mMaxLoadingProgress = maxLoadingProgress;
	}
}
