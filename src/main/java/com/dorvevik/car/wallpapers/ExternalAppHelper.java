package com.dorvevik.car.wallpapers;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/**
 * Settings for an external wallpaper app. This build configures none, so the wallpaper is set
 * through the "set as" chooser, or directly when no app takes it.
 */
public final class ExternalAppHelper {

    private ExternalAppHelper() {
    }

    /**
     * Whether wallpapers must be handed to an external app.
     */
    public static boolean isExternalAppRequired() {
        return false;
    }

    /**
     * Whether a missing external app is reported to the user instead of setting the wallpaper
     * directly.
     */
    public static boolean shouldShowMissingAppDialog() {
        return false;
    }

    /**
     * Tells the user that the wallpaper could not be set.
     */
    public static void showMissingAppDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.failed_to_set_wallpaper)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
