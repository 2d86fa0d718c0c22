/*
 * An activity with no mParent still gets null, as on a device.
 */
package com.elvalio.stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host adjustment (Robolectric stands in for the phone): not part of the app.
 *
 * Robolectric's ShadowActivity replaces Activity.getParent() with a field that only
 * ShadowActivity.setParent() fills, so a child started by LocalActivityManager (ActivityGroup,
 * TabActivity) sees null. Fall back to the real Activity.mParent that Activity.attach() set.
 */
@Implements(Activity.class)
public class ShadowActivityRealParent extends ShadowActivity {
    @RealObject private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity p = super.getParent();
        return p != null ? p : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
    }
}
