package com.dorvevik.car.wallpapers;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: running the main looper until background loads have posted back, and reading
 * what a screen shows.
 */
final class Screens {

    private Screens() {
    }

    /** Idles the main looper a few times, with pauses for work on other threads. */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The thumbnails of a grid screen that show a photo. */
    static int shownThumbnails(RecyclerView recycler) {
        int shown = 0;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            if (thumbnail.getDrawable() != null) {
                shown++;
            }
        }
        return shown;
    }

    /** The view of the viewer page that the pager shows. */
    static View currentPage(PhotoViewPager pager) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()))
                .getView();
    }

    /** Whether the layout holds the ad network's banner. */
    static boolean holdsBanner(View adLayout) {
        ViewGroup layout = (ViewGroup) adLayout;
        return layout.getChildCount() == 1 && layout.getChildAt(0) instanceof AdNetworkBanner;
    }
}
