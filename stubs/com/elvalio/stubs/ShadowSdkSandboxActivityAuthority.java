/*
 * Answers false for every intent and ignores both arguments, unlike the platform method, which
 * inspects the intent.
 */
package com.elvalio.stubs;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host adjustment (Robolectric stands in for the phone): not part of the app.
 *
 * On SDK 35, ActivityThread.performLaunchActivity (reached through LocalActivityManager /
 * ActivityGroup) asks SdkSandboxActivityAuthority whether the intent is an SDK-sandbox one,
 * using ActivityThread.mSystemContext (null under Robolectric) and then
 * IPackageManager.getSdkSandboxPackageName (unsupported by Robolectric's proxy).
 * No intent of this app is one: answer false.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
