/*
 * Parameterized Robolectric tests that run the same checks on each grid screen, given as its class
 * name, expected title and asset folder. Before each test the screen is launched from a launcher
 * intent and run to idle. The tests then tap thumbnails or pick context menu items through the
 * Screens helpers, and check the started intents, permission requests, dialogs, toasts and
 * exported wallpaper files.
 */
package com.dorvevik.car.wallpapers;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests on each grid screen: start, open a photo, set it as wallpaper, share it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GridScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> galleries() {
        // In each row, the folder is the prefix that assetPath joins to a file name from the
        // gallery's string array.
        return Arrays.asList(new Object[][] {
                {"Gallery129585", "Car Gallery 1", "Gallery129585/gallery_749434_693820_129585/"},
                {"Gallery129589", "Car Gallery 2", "Gallery129589/gallery_749434_693820_129589/"}});
    }

    private final String screen;
    private final String title;
    private final String assetFolder;
    private final Application app = RuntimeEnvironment.getApplication();
    private AndromoActivity grid;
    private RecyclerView recycler;

    public GridScreenTest(String screen, String title, String assetFolder) {
        this.screen = screen;
        this.title = title;
        this.assetFolder = assetFolder;
    }

    @Before
    public void startGrid() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.dorvevik.car.wallpapers." + screen);
        // The class is loaded from the intent's component name, so one test body covers every
        // screen in the table.
        grid = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(AndromoActivity.class), intent).setup().get();
        Screens.idle();
        recycler = grid.findViewById(R.id.recycler);
    }

    @Test
    public void startsWithTitleThumbnailsAndBanner() {
        assertEquals(title, grid.getTitle().toString());
        // Each gallery holds three photos, and all three thumbnails must be drawn after idle.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals(3, Screens.shownThumbnails(recycler));
        assertTrue(Screens.holdsBanner(grid.findViewById(R.id.contentAdLayout)));
        // A grid has no parent screen, so the up arrow must be off.
        assertEquals(0, grid.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void tapOpensTheViewerAtTheTappedPhoto() {
        recycler.getChildAt(2).performClick();
        Intent started = shadowOf(grid).getNextStartedActivity();
        // The viewer's class is the grid's name plus "_Content", and the intent passes the tapped
        // position, here 2.
        assertEquals("com.dorvevik.car.wallpapers." + screen + "_Content",
                started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));
    }

    @Test
    public void wallpaperWithPermissionOffersTheExportedCopyToSetAs() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.chooseContextItem(recycler.getChildAt(1), "Set as wallpaper");
        Screens.assertSetAsOffered(grid, asset(1), "wallpaper.jpg");
        Screens.chooseContextItem(recycler.getChildAt(1), "Set as wallpaper");
        // The second export keeps the first file: wallpaper.jpg, then wallpaper1.jpg, each holding
        // the asset's bytes.
        Screens.assertSetAsOffered(grid, asset(1), "wallpaper1.jpg");
    }

    @Test
    public void wallpaperAsksForThePermissionAndGoesOnOnlyWhenGranted() throws Exception {
        Screens.chooseContextItem(recycler.getChildAt(0), "Set as wallpaper");
        // Request code 2 marks the storage request; the shadow records the request as a started
        // activity with ACTION_REQUEST_PERMISSIONS.
        ShadowActivity.PermissionsRequest request = shadowOf(grid).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(grid).getNextStartedActivity().getAction());

        grid.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial and an empty result array, as for a cancelled request, must both stop the flow:
        // no intent is started and no file is exported.
        grid.onRequestPermissionsResult(2, request.requestedPermissions, new int[0]);
        assertNull(shadowOf(grid).getNextStartedActivity());
        assertFalse(Screens.wallpaperFile("wallpaper.jpg").exists());

        grid.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Only the granted result goes on to export the photo and offer it to set as.
        Screens.assertSetAsOffered(grid, asset(0), "wallpaper.jpg");
    }

    @Test
    public void rationaleDialogRequestsThePermissionFromItsPositiveButton() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Screens.chooseContextItem(recycler.getChildAt(0), "Set as wallpaper");
        // When a rationale is due, no request is made until the dialog's positive button is
        // pressed.
        assertNull(shadowOf(grid).getLastRequestedPermission());
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withNoSetAsAppTheWallpaperIsSetDirectlyAndTheChangeToasted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, intents that no activity resolves fail, so no app takes the
        // set-as offer and the wallpaper goes straight to WallpaperManager.
        shadowOf(app).checkActivities(true);
        grid.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Screens.idle();
        // A change broadcast before any set must not toast.
        assertEquals(0, ShadowToast.shownToastCount());

        Screens.chooseContextItem(recycler.getChildAt(2), "Set as wallpaper");
        assertNotNull(shadowOf(WallpaperManager.getInstance(app))
                .getBitmap(WallpaperManager.FLAG_SYSTEM));
        grid.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        grid.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Screens.idle();
        // Two change broadcasts after one set give a single toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheAssetThroughTheProvider() throws Exception {
        Screens.chooseContextItem(recycler.getChildAt(1), "Share");
        Screens.assertShareOffered(grid, assetPath(1));
    }

    private byte[] asset(int photo) throws IOException {
        return Screens.asset(assetPath(photo));
    }

    private String assetPath(int photo) {
        // Picks the current gallery's file-name array; the photo index is the thumbnail's position
        // in the grid.
        return assetFolder + app.getResources().getStringArray(screen.equals("Gallery129585")
                ? R.array.Gallery129585_photo_files : R.array.Gallery129589_photo_files)[photo];
    }
}
