/*
 * Each nested class only pairs a framework class with an empty Robolectric shadow and overrides no
 * method.
 */
package com.elvalio.stubs;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host adjustment (Robolectric stands in for the phone): not part of the app. Robolectric's
 * recording shadows of TabHost, TabSpec, TabActivity and ActivityGroup are replaced by empty ones,
 * so the real framework code starts the tabs' activities.
 */
public final class TabActivityShadows {
    private TabActivityShadows() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivityRealParent {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }
}
