package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;

/**
 * Adds no behaviour of its own; it inherits everything from Activity.
 */
public class ARPlayerActivity extends Activity {
}
