package com.dorvevik.car.wallpapers;

/**
 * The points at which InterstitialHelperBase runs its pending action around an interstitial ad.
 */
public final class AdType {

    /** The action runs as soon as it is handed over, before any ad. */
    public static final int IMMEDIATE = 0;
    /** The action runs when a ready ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** The action runs when the ad is closed. */
    public static final int AFTER_CLOSE = 2;
    /** The action runs when the ad is closed or fails. */
    public static final int AFTER_CLOSE_OR_FAILURE = 3;

    private AdType() {
    }
}
