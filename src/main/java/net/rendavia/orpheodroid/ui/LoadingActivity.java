package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;

/**
 * @brief Extend of Activity, Class who manage loading of a model
 * @fn Object getModel(): Create the model if needed and return it.
 * 
 */
public abstract class LoadingActivity extends Activity implements
		ModelLoadingAsyncTask.IModelLoadingListener {

	/* M.V.C */
	protected IModel model = null;

	/**
	 * @brief Create the model if needed and return it
	 * @return model or null
	 */
	protected IModel getModel() {

		// Init model
		if (model == null) {
			// Created once and reused; after deleteModel the next call builds a new one.
			model = createModel();
		}

		return model;
	}

	/**
	 * @brief Delete model
	 */
	protected void deleteModel() {
		model = null;
	}

	/* LOADING */
	static final String TAG = "LoadingActivity";

	/* Activity's lifecycle */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate");

		/* Progress indicators in title */
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// Display the loading screen, so user knows something is happening
		setContentView(R.layout.loading);

		// verify if model is loaded
		if (!getModel().isLoaded() && !getModel().isLoading()) {

			Log.v(TAG, "onCreate AppLoadingAsyncTask");
			// Started only when the model is neither loaded nor loading, so one model never has
			// two loads at once.
			ModelLoadingAsyncTask asyncTask = new ModelLoadingAsyncTask(this);
			asyncTask.addListener(this);
			asyncTask.execute(new IModel[] { getModel() });
		}
		// An already loaded model skips the task, and subclasses get modelDidFinishLoad directly
		// inside onCreate. A model that the task loads gets it from the task alone, even when the
		// load ends before this line.
		else if (getModel().isLoaded()) {
			Log.v(TAG, "onCreate modelDidFinishLoad()");
			modelDidFinishLoad();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume LoadingActivity");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart LoadingActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop LoadingActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause LoadingActivity");
	}

	/**
	 * @brief Abstract methode to create model
	 * @return The Model or null
	 */
	abstract protected IModel createModel();

	@Override
	public void onPreExecute(ProgressDialog progressDialog) {
		progressDialog.setMessage(getResources()
				.getString(R.string.Loading));

	}
}
