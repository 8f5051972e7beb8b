/*
 * Robolectric tests of the interstitial gate, the photo tap that passes through it, the Glide
 * setup, the audio receiver's paused-item record and analytics logging. TestInterstitial takes
 * over AdManager.interstitial as soon as it is built. The @After method puts the ad network's
 * interstitial back and clears both audio statics, because these are static and would otherwise
 * carry over into the next test.
 */
package com.dorvevik.car.wallpapers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests of the interstitial gate, the Glide module, the audio receiver and analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    /**
     * An interstitial whose readiness and ad state the test sets; it counts load requests and,
     * once made, is the one AdManager holds.
     */
    static class TestInterstitial extends InterstitialHelperBase {
        /**
         * The one flag answers both isReady and isLoaded.
         */
        final boolean ready;
        final int adState;
        int loads;

        TestInterstitial(boolean ready, int adState) {
            this.ready = ready;
            this.adState = adState;
            // ActivityLauncher and AdManager.onInterstitialFinished both read
            // AdManager.interstitial, so the last instance built receives their show and load
            // calls.
            AdManager.interstitial = this;
        }

        @Override
        protected boolean canShowFrom(Activity source) {
            // Showing is always allowed, so only readiness and the ad state decide each case.
            return true;
        }

        @Override
        protected boolean isReady() {
            return ready;
        }

        @Override
        protected boolean isLoaded() {
            return ready;
        }

        @Override
        protected void load() {
            loads++;
        }

        @Override
        protected int getAdState() {
            return adState;
        }
    }

    /** An action that counts its runs. */
    static class Count implements Runnable {
        int runs;

        @Override
        public void run() {
            runs++;
        }
    }

    @After
    public void restoreTheAdNetwork() {
        AdManager.interstitial = new AdNetworkInterstitial();
        InterstitialHelperBase.lastAudioItem = null;
        InterstitialHelperBase.audioPaused = false;
    }

    @Test
    public void gateRunsTheActionOnceAtThePointTheAdStateGives() {
        Count action = new Count();
        // Not ready, IMMEDIATE: show returns false, the action runs at once and one load is
        // requested.
        TestInterstitial immediate = new TestInterstitial(false, AdType.IMMEDIATE);
        assertFalse(immediate.show(action));
        assertEquals(1, action.runs);
        assertEquals(1, immediate.loads);

        action = new Count();
        TestInterstitial afterShow = new TestInterstitial(true, AdType.AFTER_SHOW);
        // AFTER_SHOW with a ready ad: show runs the action, the close does not run it again, and
        // two loads are expected.
        assertTrue(afterShow.show(action));
        afterShow.onAdClosed();
        assertEquals(1, action.runs);
        assertEquals(2, afterShow.loads);

        action = new Count();
        TestInterstitial afterClose = new TestInterstitial(true, AdType.AFTER_CLOSE);
        assertTrue(afterClose.show(action));
        // AFTER_CLOSE ignores a failure; the first close runs the action, the second finds nothing
        // pending, and three loads are expected.
        afterClose.onAdFailed();
        assertEquals(0, action.runs);
        afterClose.onAdClosed();
        afterClose.onAdClosed();
        assertEquals(1, action.runs);
        assertEquals(3, afterClose.loads);

        action = new Count();
        TestInterstitial orFailure = new TestInterstitial(true, AdType.AFTER_CLOSE_OR_FAILURE);
        orFailure.show(action);
        assertEquals(0, action.runs);
        // AFTER_CLOSE_OR_FAILURE runs the action on the failure.
        orFailure.onAdFailed();
        assertEquals(1, action.runs);
        assertEquals(1, orFailure.loads);

        action = new Count();
        TestInterstitial notReady = new TestInterstitial(false, AdType.AFTER_CLOSE);
        // A not-ready ad overrides AFTER_CLOSE: show returns false and the action runs at once.
        assertFalse(notReady.show(action));
        assertEquals(1, action.runs);
        assertEquals(1, notReady.loads);
    }

    @Test
    public void openingAPhotoWaitsForTheInterstitialToClose() throws Exception {
        TestInterstitial interstitial = new TestInterstitial(true, AdType.AFTER_CLOSE);
        Gallery129589 grid = Robolectric.buildActivity(Gallery129589.class).setup().get();
        Screens.idle();
        ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(1).performClick();
        assertNull(shadowOf(grid).getNextStartedActivity());
        interstitial.onAdClosed();
        assertEquals(1, shadowOf(grid).getNextStartedActivity().getIntExtra("index_position", -1));
    }

    @Test
    public void glideInitializesWithTheAppsModule() throws Exception {
        // getDecodeFormat is not public, so reflection reads it; PREFER_ARGB_8888 shows that Glide
        // took the app's module settings.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888,
                decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void audioReceiverRecordsTheItemPausedWhileAPauseIsAwaited() {
        AudioItem item = new AudioItem();
        InterstitialHelperBase.AudioServiceReceiver receiver =
                new InterstitialHelperBase.AudioServiceReceiver();
        // A pause while audioPaused is false records nothing.
        receiver.onReceive(RuntimeEnvironment.getApplication(), audioBroadcast("Paused", item));
        assertNull(InterstitialHelperBase.lastAudioItem);

        InterstitialHelperBase.audioPaused = true;
        receiver.onReceive(RuntimeEnvironment.getApplication(), audioBroadcast("Playing", item));
        assertNull(InterstitialHelperBase.lastAudioItem);
        // Once audioPaused is set, Playing is ignored, while Paused records the item and clears
        // the flag.
        receiver.onReceive(RuntimeEnvironment.getApplication(), audioBroadcast("Paused", item));
        assertSame(item, InterstitialHelperBase.lastAudioItem);
        assertFalse(InterstitialHelperBase.audioPaused);
    }

    /**
     * The broadcast of the audio part. The receiver's action and keys are hidden as "", one key
     * for the state and the item, so no plain Intent carries both: this one answers each read.
     */
    private static Intent audioBroadcast(final String state, final AudioItem item) {
        // The overrides answer every key, whatever name the receiver asks for: the state for
        // string reads and the item for parcelable reads.
        return new Intent("") {
            @Override
            public String getStringExtra(String name) {
                return state;
            }

            @SuppressWarnings("unchecked")
            @Override
            public <T extends Parcelable> T getParcelableExtra(String name) {
                return (T) item;
            }
        };
    }

    @Test
    public void screenViewsAndWallpaperSetsReachAnalytics() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The permission is granted and checkActivities makes unresolved intents fail, so the
        // wallpaper takes the direct path. The expected log is the screen view from onResume, then
        // "Set picture as" and "Set as wallpaper", each logged once with the photo's path and once
        // without.
        Gallery129585 grid = Robolectric.buildActivity(Gallery129585.class).setup().get();
        Screens.idle();
        Screens.chooseContextItem(((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(0),
                "Set as wallpaper");
        String path = "Gallery129585/gallery_749434_693820_129585/red.jpg";
        List<String> events = new ArrayList<>();
        // Gathers, in order, the messages logged under the Analytics tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            events.add(item.msg);
        }
        assertEquals(List.of("Photo Index / Car Gallery 1",
                "Photo / Set picture as / " + path, "Photo / Set picture as",
                "Photo / Set as wallpaper / " + path, "Photo / Set as wallpaper"), events);
    }
}
