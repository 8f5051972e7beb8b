/*
 * Stand-in for the ad network's interstitial, which cannot be had here: no network is reached, so
 * no ad is ever ready and InterstitialHelperBase.show runs the pending action at once.
 */
package com.dorvevik.car.wallpapers;

import android.app.Activity;
import android.util.Log;

/**
 * The interstitial of the ad network.
 */
public class AdNetworkInterstitial extends InterstitialHelperBase {

    @Override
    protected boolean canShowFrom(Activity source) {
        return true;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected void load() {
        Log.i("AdNetwork", "no ad network: no interstitial loaded");
    }

    @Override
    protected int getAdState() {
        return AdType.AFTER_CLOSE;
    }
}
