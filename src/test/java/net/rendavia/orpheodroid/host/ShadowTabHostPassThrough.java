package net.rendavia.orpheodroid.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test host: lets the real TabHost run, so tabs get their indicators and start their activities.
 */
@Implements(TabHost.class)
public class ShadowTabHostPassThrough extends ShadowViewGroup {
}
