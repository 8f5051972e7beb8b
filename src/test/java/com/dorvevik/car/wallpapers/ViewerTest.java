/*
 * Runs every test once per gallery name, opening that gallery's viewer activity by a class name
 * built from it, with or without an index extra. Tests act through menu items, the photo's context
 * menu, page changes, permission results and recreation, then check pages via Screens. Expected
 * titles, captions and asset paths come from resource arrays looked up by the gallery name. open
 * replaces controller, viewer and pager, and they must be read again after a recreate.
 */
package com.dorvevik.car.wallpapers;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests on each viewer: pages, captions, set as wallpaper, share.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ViewerTest {

    /**
     * "{0}" labels each run with its gallery string.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> galleries() {
        // Each row is one constructor argument; a new gallery needs its _Content activity, its
        // resource arrays and its asset folder.
        return Arrays.asList(new Object[][] {{"Gallery129585"}, {"Gallery129589"}});
    }

    private final String gallery;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the same activity.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity viewer;
    private PhotoViewPager pager;

    public ViewerTest(String gallery) {
        this.gallery = gallery;
    }

    /** Opens the viewer as the grid does, with the index or with no extra (null). */
    private void open(Integer index) throws Exception {
        // For "Gallery129585" this names Gallery129585_Content.
        Intent intent = new Intent().setClassName(app,
                "com.dorvevik.car.wallpapers." + gallery + "_Content");
        // With null the extra is left out entirely, so the viewer falls back to its own default
        // page.
        if (index != null) {
            intent.putExtra("index_position", index);
        }
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent()
                .getClassName()).asSubclass(AndromoActivity.class), intent).setup();
        viewer = controller.get();
        // Idling lets the page photos load before they are checked.
        Screens.idle();
        // Read again on each open because every call builds a new activity.
        pager = viewer.findViewById(R.id.pager);
    }

    @Test
    public void opensAtTheGivenPhotoWithItsTitleAndCaption() throws Exception {
        open(2);
        assertEquals(2, pager.getCurrentItem());
        assertShowsPhoto(2);
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) Screens.currentPage(pager)
                .findViewById(R.id.photo)).getDrawable();
        // The exact decoded size is checked, so any change to how photos are scaled on load fails
        // here.
        assertEquals(240, photo.getBitmap().getWidth());
        assertEquals(400, photo.getBitmap().getHeight());
        assertEquals(View.VISIBLE, caption(2).getVisibility());
        assertNotNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.share));
        assertTrue(Screens.holdsBanner(viewer.findViewById(R.id.contentAdLayout)));

        // A second open in the same test builds a fresh activity from a new intent.
        open(null);
        assertEquals(0, pager.getCurrentItem());
        assertShowsPhoto(0);
    }

    @Test
    public void swipingShowsThatPage() throws Exception {
        open(0);
        pager.setCurrentItem(1);
        // Idling lets the new page's photo load before it is checked.
        Screens.idle();
        assertEquals(1, pager.getCurrentItem());
        assertShowsPhoto(1);
    }

    @Test
    public void captionsToggleReachesEveryLivePageAndHoldsAcrossRecreation() throws Exception {
        // Opening at page 1 puts pages 0 to 2 around the current one, which the loops below check.
        open(1);
        // The toggle flips on each click: the first hides captions, the second shows them, the
        // third hides them again before recreation.
        shadowOf(viewer).clickMenuItem(R.id.captions);
        for (int page = 0; page < 3; page++) {
            assertEquals(View.GONE, caption(page).getVisibility());
        }
        shadowOf(viewer).clickMenuItem(R.id.captions);
        for (int page = 0; page < 3; page++) {
            assertEquals(View.VISIBLE, caption(page).getVisibility());
        }
        shadowOf(viewer).clickMenuItem(R.id.captions);
        // recreate destroys and rebuilds the activity, so the hidden state and page 1 must come
        // back through its saved state.
        viewer = controller.recreate().get();
        Screens.idle();
        pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        for (int page = 0; page < 3; page++) {
            assertEquals(View.GONE, caption(page).getVisibility());
        }
    }

    @Test
    public void setAsWallpaperFromTheMenuAsksForThePermission() throws Exception {
        open(1);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        String[] permissions = shadowOf(viewer).getLastRequestedPermission().requestedPermissions;
        // The result below must be sent with this same code 2 to reach the viewer's handler.
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        // The shadow logs the permission request as a started activity; taking it off here lets
        // the null check see only what the denial started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(viewer).getNextStartedActivity().getAction());
        viewer.onRequestPermissionsResult(2, permissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // Granting with the same permissions runs the copy, the MediaStore insert and the chooser
        // that assertSetAsOffered checks.
        viewer.onRequestPermissionsResult(2, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Screens.assertSetAsOffered(viewer, Screens.asset(assetPath(1)), "wallpaper.jpg");
    }

    @Test
    public void setAsWallpaperFromTheContextMenuOffersTheCurrentPhoto() throws Exception {
        // Granted in advance, so the context menu goes straight to the copy without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(2);
        Screens.chooseContextItem(photo(), "Set as wallpaper");
        Screens.assertSetAsOffered(viewer, Screens.asset(assetPath(2)), "wallpaper.jpg");
    }

    @Test
    public void rationaleDialogRequestsThePermissionFromItsPositiveButton() throws Exception {
        // With a rationale required, the menu shows a dialog first and requests nothing until its
        // positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open(0);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertNull(shadowOf(viewer).getLastRequestedPermission());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuOffersTheCurrentPhoto() throws Exception {
        open(1);
        // Each assertShareOffered takes one started intent, so the second call checks only the one
        // the context menu started.
        shadowOf(viewer).clickMenuItem(R.id.share);
        Screens.assertShareOffered(viewer, assetPath(1));
        Screens.chooseContextItem(photo(), "Share");
        Screens.assertShareOffered(viewer, assetPath(1));
    }

    private void assertShowsPhoto(int index) {
        View page = Screens.currentPage(pager);
        assertEquals(array("photo_titles")[index],
                ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(array("photo_captions")[index], caption(index).getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
    }

    private TextView caption(int page) {
        return Screens.page(pager, page).findViewById(R.id.caption);
    }

    private View photo() {
        return Screens.currentPage(pager).findViewById(R.id.photo);
    }

    /**
     * For "Gallery129585" and index 1, substring(7) gives "129585", so the path is
     * Gallery129585/gallery_749434_693820_129585/ plus photo_files[1].
     */
    private String assetPath(int index) {
        return gallery + "/gallery_749434_693820_" + gallery.substring(7) + "/"
                + array("photo_files")[index];
    }

    /**
     * getIdentifier returns 0 for a missing array, and getStringArray then throws
     * Resources.NotFoundException.
     */
    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                gallery + "_" + name, "array", app.getPackageName()));
    }
}
