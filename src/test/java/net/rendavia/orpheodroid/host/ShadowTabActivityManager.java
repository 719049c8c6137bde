/*
 * Robolectric shadow of LocalActivityManager that builds each tab's activity with Robolectric and
 * makes the manager's own parent activity its parent. Activities are kept by tab id for
 * getActivity, and current is the most recently started one, whatever its id.
 */
package net.rendavia.orpheodroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host: starts a tab's activity for real, as the device's LocalActivityManager does, with
 * the activity group as its parent.
 */
@Implements(LocalActivityManager.class)
public class ShadowTabActivityManager {
	@RealObject
	private LocalActivityManager realManager;

	private final Map<String, Activity> activities = new HashMap<String, Activity>();
	private Activity current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// mParent is the activity group that owns the real manager.
		Activity group = ReflectionHelpers.getField(realManager, "mParent");
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// Each call builds a new activity and replaces any activity stored under the same id;
		// setup takes it through create, start and resume before the parent is set.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(activity).setParent(group);
		activities.put(id, activity);
		current = activity;
		return activity.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}
}
