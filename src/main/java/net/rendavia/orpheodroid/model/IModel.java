/*
 * Contract for a loadable model: it registers listeners, runs load (which may throw), reports
 * loaded, loading and outdated state and progress against a maximum, and can be cancelled or
 * invalidated.
 */
package net.rendavia.orpheodroid.model;

public interface IModel
{
	public abstract void addListener(IModelListener listener);

	public abstract void removeListener(IModelListener listener);

	public abstract boolean isLoaded();

	public abstract boolean isLoading();

	public abstract boolean isOutdated();

	public abstract void invalidate();
	
	public abstract int getLoadingProgress();

	public abstract int getMaxLoadingProgress();

	public abstract void load() throws Exception;

	public abstract void cancel();
}
