package com.dorvevik.car.wallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts activities through the interstitial gate of AdManager.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts the intent from the activity, at the point the interstitial's ad state gives when
     * an interstitial may show from that activity, else at once.
     */
    public static void launch(final Activity activity, final Intent intent) {
        Runnable start = new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        };
        InterstitialHelperBase interstitial = AdManager.interstitial;
        if (interstitial.canShowFrom(activity)) {
            interstitial.show(start);
        } else {
            start.run();
        }
    }
}
