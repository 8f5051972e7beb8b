package com.dorvevik.car.wallpapers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base class for interstitial ad helpers. Runs a pending action at the point
 * given by the ad state.
 */
public abstract class InterstitialHelperBase {

    /**
     * The action runs at most once per show, because runPendingAction clears it after running.
     */
    private Runnable pendingAction;
    boolean enabled = true;
    static Context appContext = null;
    static AudioItem lastAudioItem = null;
    static boolean audioPaused = false;
    static AudioServiceReceiver audioReceiver = null;

    /**
     * Calls back the pending action. Once the callback is called, the pending action is removed to
     * prevent multiple firings
     */
    private void runPendingAction() {
        // The action is cleared only after run returns. An action that throws stays pending and
        // can fire on the next trigger.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Store the action and run it as the ad state requires
     * @param action the action to run around the ad
     * @return whether the interstitial is ready
     */
    public final boolean show(final Runnable action) {
        // Returns true only when isReady; with no ready ad the action runs at once. A new call
        // replaces any action still pending from an earlier call.
        boolean loaded = false;
        //assign the target to update on a change
        this.pendingAction = action;

        //run the action right away when the ad state asks for it
        if (getAdState() == AdType.IMMEDIATE) {
            // With IMMEDIATE the action runs here, and later triggers in this call find nothing
            // pending.
            this.runPendingAction();
            AdManager.onInterstitialFinished();
        }

        if (isReady()) {
            loaded = true;
            if (getAdState() == AdType.AFTER_SHOW) {
                this.runPendingAction();
                AdManager.onInterstitialFinished();
            }
        } else if (getAdState() != AdType.IMMEDIATE) {
            //no ad to show, run the action now
            this.runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return loaded;
    }

    protected abstract boolean canShowFrom(Activity source);

    /**
     * Call when an ad has been closed
     */
    protected final void onAdClosed() {
        // AdManager is told the interstitial finished on every close, whether or not the action
        // ran.
        if (getAdState() == AdType.AFTER_CLOSE
                || getAdState() == AdType.AFTER_CLOSE_OR_FAILURE) {
            this.runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Called when an ad has failed
     */
    protected final void onAdFailed() {
        // A failure runs the action only for AFTER_CLOSE_OR_FAILURE. With any other state the
        // action stays pending.
        if (getAdState() == AdType.AFTER_CLOSE_OR_FAILURE) {
            this.runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Called when an ad has been dismissed
     */
    protected void onDismissed() {
        //default: no additional behavior
        return;
    }

    /**
     * Is the interstitial in a ready state
     */
    protected abstract boolean isReady();

    /**
     * Is the interstitial loaded but not shown
     */
    protected abstract boolean isLoaded();

    /**
     * Begin the asynchronous load process to get the advertisement to a state where it can be shown
     */
    protected abstract void load();

    /**
     * Return the ad state that decides when the pending action runs
     * @see AdType
     */
    protected abstract int getAdState();

    /**
     * Receiver to manage the currently active paused item
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "".equals(intent.getAction())) {
                String parentAction = intent.getStringExtra("");
                switch (AudioEvents.PlaybackState.valueOf(parentAction)) {
                    case Paused:
                        if (audioPaused) {
                            lastAudioItem = intent.getParcelableExtra("");
                            audioPaused = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
