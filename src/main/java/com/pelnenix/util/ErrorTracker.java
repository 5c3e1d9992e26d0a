package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

/**
 * Build details for error reports.
 */
public final class ErrorTracker {
    /**
     * The application meta-data key that the manifest sets to the build's version.
     */
    private static final String BUILD_VERSION_KEY = "com.pelnenix.bearing.BUILD_VERSION";

    private ErrorTracker() {
    }

    @Nullable
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(BUILD_VERSION_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
