package net.rendavia.orpheodroid.ui;

import android.app.Activity;

/**
 * The empty content of the hidden placeholder tab that MenuActivity and GameActivity put first.
 */
public class InvisibleActivity extends Activity {
}
