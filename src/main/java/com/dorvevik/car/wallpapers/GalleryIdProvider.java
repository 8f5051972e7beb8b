package com.dorvevik.car.wallpapers;

import android.app.Activity;

/**
 * Finds the id of a gallery screen: the number in its class name.
 */
public final class GalleryIdProvider {

    private GalleryIdProvider() {
    }

    /**
     * @return the digits of the activity's class name as a number, 129585 for Gallery129585, or
     *   -1 when the name has none
     */
    public static int getGalleryId(Activity activity) {
        String digits = activity.getClass().getSimpleName().replaceAll("\\D", "");
        return digits.isEmpty() ? -1 : Integer.parseInt(digits);
    }
}
