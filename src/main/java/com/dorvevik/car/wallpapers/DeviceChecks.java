package com.dorvevik.car.wallpapers;

import android.os.Build;

/**
 * What the device can do.
 */
public final class DeviceChecks {

    private DeviceChecks() {
    }

    /**
     * Whether the platform lacks WallpaperManager (before API level 5).
     */
    public static boolean isWallpaperUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
