package net.rendavia.orpheodroid.model;

/**
 * Callbacks that a model sends to its registered listeners when loading starts, finishes, fails,
 * is cancelled or changes progress.
 */
public interface IModelListener
{
	public abstract void modelDidStartLoad(IModel model);

	public abstract void modelDidFinishLoad(IModel model);

	public abstract void modelDidFailLoadWithError(IModel model);

	public abstract void modelDidCancelLoad(IModel model);

	public abstract void modelDidLoadingProgressChange(IModel model);
}
