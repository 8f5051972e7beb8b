package com.dorvevik.car.wallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: running the main looper until background loads have posted back, reading what a
 * screen shows and acting on it as a user does.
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
        return page(pager, pager.getCurrentItem());
    }

    /** The view of a viewer page. */
    static View page(PhotoViewPager pager, int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** Whether the layout holds the ad network's banner. */
    static boolean holdsBanner(View adLayout) {
        ViewGroup layout = (ViewGroup) adLayout;
        return layout.getChildCount() == 1 && layout.getChildAt(0) instanceof AdNetworkBanner;
    }

    /** Long-presses the view and picks the item of the context menu that opens. */
    static void chooseContextItem(View view, String item) {
        assertTrue(view.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (item.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                menu.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + item);
    }

    /**
     * Asserts that the photo was copied to the wallpaper folder under the name, entered in
     * MediaStore, and offered with that entry's URI in the "set as" chooser.
     */
    static void assertSetAsOffered(Activity activity, byte[] photo, String fileName)
            throws IOException {
        File copy = wallpaperFile(fileName);
        assertArrayEquals(photo, read(new FileInputStream(copy)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                        .getInsertStatements();
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(copy.getAbsolutePath(),
                row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(),
                attach.getData().toString().replaceFirst("/\\d+$", ""));
    }

    /**
     * Asserts that a share chooser was started around ACTION_SEND image/jpeg whose stream, read
     * through the content resolver, is the asset.
     */
    static void assertShareOffered(Activity activity, String assetPath) throws IOException {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dorvevik.car.wallpapers.provider.FileAssetProvider/"
                + assetPath, stream.toString());
        assertArrayEquals(asset(assetPath), read(activity.getContentResolver()
                .openInputStream(stream)));
    }

    static File wallpaperFile(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Muscle Car Wallpapers/" + name);
    }

    /** The bytes of a photo asset. */
    static byte[] asset(String path) throws IOException {
        return read(RuntimeEnvironment.getApplication().getAssets().open(path));
    }

    static byte[] read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
