package com.dorvevik.car.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Places the ad network's content banner and holds the interstitial that
 * ActivityLauncher passes its starts through.
 */
public final class AdManager {

    /**
     * The interstitial of the ad network.
     */
    static InterstitialHelperBase interstitial = new AdNetworkInterstitial();

    private AdManager() {
    }

    /**
     * Adds the ad network's banner to the screen's content ad layout.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.addView(new AdNetworkBanner(activity));
        }
    }

    /**
     * Called when an interstitial has run its course: asks for the next ad.
     */
    public static void onInterstitialFinished() {
        interstitial.load();
    }
}
