/*
 * Loads models off the UI thread behind a progress dialog and reports the outcome to registered
 * listeners. execute runs onPreExecute, which notifies the listeners and then shows the dialog.
 * doInBackground loads each model not yet loaded and forwards its progress through
 * publishProgress. onPostExecute dismisses the dialog and notifies the listeners of success or
 * failure; on failure it also shows an error dialog whose button ends the process. Listeners must
 * be added before execute to receive onPreExecute.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.IModelListener;

public class ModelLoadingAsyncTask extends AsyncTask<IModel, Integer, Exception> implements IModelListener
{
	Activity mActivity;
    ProgressDialog mProgressDialog;
    
    /**
     * Notified in the order added; a listener added twice is called twice.
     */
    List<IModelLoadingListener> mListeners;


	/**
	 * onPreExecute runs on the thread that called execute, and the other two run from
	 * onPostExecute on the UI thread; exactly one of those two follows each run.
	 */
	public interface IModelLoadingListener{

		public void onPreExecute(ProgressDialog progressDialog);
		public void modelDidFinishLoad();
		public void modelDidFailLoadWithError();
	}



public ModelLoadingAsyncTask(Activity activity) 
{
	mActivity=activity;

	mListeners = new ArrayList<ModelLoadingAsyncTask.IModelLoadingListener>();

    mProgressDialog=new ProgressDialog(activity);
    // Not cancelable, so the user cannot dismiss it while a load runs.
    mProgressDialog.setCancelable(false);
}





@Override
protected 	void onPreExecute ()
{
	notifyOnPreExecute();
    mProgressDialog.show();
}




@Override
protected 	void onPostExecute (Exception result)
{
	try
	{
		// Any exception here is ignored, so the listeners are still notified.
		mProgressDialog.dismiss();
		mProgressDialog=null;
	}
	catch (Exception e) {}
	
	if(result==null)
	{
		notifyModelDidFinishLoad();
	}
	else
	{
		notifyModelDidFailLoadWithError() ;

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.DialogTitle_Error);
        Resources res=mActivity.getResources();
		StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append(res.getString(R.string.LoadingErrorMessage));
		msgBuilder.append(" (");
		// Only a message equal to exactly "Protocol not found: " is replaced by the no-connection
		// text; any other message is shown as it is, so "timeout" gives the loading error text
		// followed by "(timeout)".
		if ("Protocol not found: ".equals(result.getLocalizedMessage()))
		    msgBuilder.append(res.getString(R.string.Downloading_noConnection));
		else
		    msgBuilder.append(result.getLocalizedMessage());
		msgBuilder.append(")");
		
		builder.setMessage(msgBuilder.toString());
		builder.setCancelable(false);
		String ok=res.getString(R.string.Dialog_Ok);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int id) 
		    {
		    	int pid = android.os.Process.myPid();
		    	android.os.Process.killProcess(pid);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}





@Override
protected void onProgressUpdate(Integer... progress) 
{
	// progress[0] is the current value and progress[1] the maximum, as published below; a model at
	// 3 of 10 sets max 10 and progress 3.
	mProgressDialog.setMax(progress[1]);
    mProgressDialog.setProgress(progress[0]);
}










@Override
protected Exception doInBackground(IModel... models)
{
	try
	{
		// Models load one after another. The first exception stops the loop and is returned; null
		// means every model was loaded or already loaded.
		for(IModel m:models)
		{
			if(!m.isLoaded())
			{
				// Listening during the load forwards the model's progress changes to the dialog.
				m.addListener(this);
				m.load();
				m.removeListener(this);
			}
		}
	}
	catch(Exception e)
	{
		return e;
	}
	return null;
}




@Override
public void modelDidStartLoad(IModel model){}

@Override
public void modelDidFinishLoad(IModel model){}

@Override
public void modelDidFailLoadWithError(IModel model){}

@Override
public void modelDidCancelLoad(IModel model){}

@Override
public void modelDidLoadingProgressChange(IModel model)
{
	Integer[] v=new Integer[] {model.getLoadingProgress(),model.getMaxLoadingProgress() };
	publishProgress(v);
}







public void addListener(IModelLoadingListener listener)
{
	mListeners.add(listener);
}




public void removeListener(IModelLoadingListener listener)
{
	mListeners.remove(listener);
}




private void notifyOnPreExecute()
{
	for (IModelLoadingListener listener : mListeners){
		listener.onPreExecute(mProgressDialog);
	}
}




private void notifyModelDidFinishLoad()
{
	for (IModelLoadingListener listener : mListeners){
		listener.modelDidFinishLoad();
	}
}




private void notifyModelDidFailLoadWithError()
{
	for (IModelLoadingListener listener : mListeners){

		listener.modelDidFailLoadWithError();
	}
}



}
