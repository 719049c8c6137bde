package net.rendavia.orpheodroid.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Test host: lets the real TabHost.TabSpec run.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecPassThrough {
}
