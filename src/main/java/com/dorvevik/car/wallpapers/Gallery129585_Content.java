/*
 * Shows a swipeable gallery of photos bundled as assets and lets the user share the current photo
 * or make it the wallpaper. The photos are listed in three parallel string arrays of file names,
 * titles and captions. PhotoPagerAdapter builds one PhotoViewerFragment per page and keeps weak
 * references by position, so the caption toggle held in captionsVisible, which is saved across
 * recreation, can reach every live page. Setting a wallpaper first passes a storage-permission
 * check; setPhoto then copies the asset into the public Pictures folder, resolves a MediaStore URI
 * and offers an attach-data chooser, falling back to WallpaperManager. The receiver registered in
 * onCreate shows a toast once that wallpaper change arrives.
 */
package com.dorvevik.car.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery129585_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by all instances; isParentReachable asks it whether this activity runs under the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Set to 2 just before each storage request, and onRequestPermissionsResult acts on code 2, so
     * the two values must stay equal.
     */
    private int permissionRequestCode;

    int selectedPosition = -1;

    /**
     * When true, onCreate moves the pager to the page given by the "index_position" intent extra.
     */
    private boolean restoreIndexFromIntent = true;
    /**
     * Computed once per instance from DeviceChecks; false removes the wallpaper menu item and
     * context entry and makes setPhoto do nothing.
     */
    private boolean canSetWallpaper = !DeviceChecks.isWallpaperUnsupported();
    private boolean canShare = true;
    /**
     * Starting caption state when no saved state exists; false also removes the captions toggle
     * from the options menu.
     */
    private boolean captionsDefault = true;

    /**
     * Registered in onCreate and unregistered in onDestroy; it must stay the same instance for the
     * unregister to match the register.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set to true only just before a direct WallpaperManager write, so the receiver shows its
     * toast only for changes this activity started, not for changes made through the chooser or by
     * other apps.
     */
    private boolean wallpaperSetPending = false;

    private boolean captionsVisible = captionsDefault;

    /**
     * Fetched in onCreate before the adapter exists and handed to every fragment that getItem
     * creates.
     */
    private ReadingState imageLoader = null;

    private Uri copyPhotoToPictures(int position, boolean useAsWallpaper) {
        String assetFile = getPhotoPath(position);
        Uri toReturn = null;
        if ((assetFile != "") && ((toReturn = Uri.parse(assetFile)) != null)) {
            String fileName = toReturn.getLastPathSegment();
            String extension = fileName.substring(fileName.lastIndexOf("."));
            if (useAsWallpaper == true) {
                if ((fileName != null) && (!"".equals(fileName))) {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                } else {
                    fileName = "wallpaper";
                    extension = ".jpg";
                }
            } else {
                if ((fileName == null) || ("".equals(fileName))) {
                    fileName = "image";
                    extension = ".jpg";
                }
            }
            File picturesDir;
            // Froyo and later provide the public Pictures directory directly; older releases build
            // the same path by hand under the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Muscle Car Wallpapers");
            } else {
                picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                                "Pictures" + File.separator + "Muscle Car Wallpapers");
            }
            // Creates the folder and any missing parents the first time a photo is copied.
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
            // Cleared here so that, if no unique name can be built, the method returns null rather
            // than the asset path.
            toReturn = null;
            String picturesDirFile;
            if ((picturesDirFile = picturesDir.getAbsolutePath()) != null) {
                picturesDirFile = uniqueFileUri(picturesDirFile, fileName, extension);
            }
            File uniquePictureFile = null;
            if (picturesDirFile != null) {
                toReturn = Uri.parse(picturesDirFile);
                if (toReturn != null)  {
                    uniquePictureFile = new File(toReturn.getPath());
                }
            }
            if (uniquePictureFile != null) {
                try {
                    // An IOException during the copy deletes the failed copy and shows the failure
                    // toast, and the media-scan broadcast is skipped; the URI built above is still
                    // returned.
                    AssetFileDescriptor afd = getResources().getAssets().openFd(assetFile);
                    copyAssetToFile(afd, uniquePictureFile);
                    // Asks the media scanner to index the new file. setPhoto later looks the file
                    // up in MediaStore by path, and because this scan runs asynchronously,
                    // setPhoto also handles a row that does not exist yet.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, toReturn));
                } catch (IOException e) {
                    e.printStackTrace();
                    uniquePictureFile.delete();
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        return toReturn;
    }

    // Appends a counter to the name until no file with that name exists.
    private static String uniqueFileUri(String directory, String fileName, String extension) {
        String uniqueName = fileName + extension;
        File uniqueFile = new File(directory, uniqueName);
        int copyNumber = 0;
        while (uniqueFile.exists()) {
            copyNumber++;
            uniqueName = fileName + copyNumber + extension;
            uniqueFile = new File(directory, uniqueName);
        }
        return "file://" + directory + File.separator + uniqueName;
    }

    /**
     * Runs setPhoto on the current page at once if write-storage permission is already granted.
     * Otherwise it requests the permission, first showing an explanation dialog when the platform
     * says a rationale is due, and setPhoto then runs from onRequestPermissionsResult. Because the
     * request is asynchronous, the photo used is the page that is current when the user answers,
     * not the page current when the item was tapped.
     */
    private void setWallpaperWithPermission() {
        final Context context = this;
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                final String permissionExplanation = context.getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission; any other button
                        // leaves the permission unrequested and no wallpaper is set.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery129585_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder permissionDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context)
                        .setMessage(permissionExplanation)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener);
                android.support.v7.app.AlertDialog dialog = permissionDialogBuilder.create();
                dialog.show();
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode );

            }
        } else {
            setPhoto(pager.getCurrentItem());
        }
    }

    /**
     * Gets the page's fragment through the adapter's instantiateItem, which reuses the fragment it
     * already holds for that position, and applies the caption state to it. The bounds check makes
     * position+1 on the last page a no-op. fromUserInteraction is passed to the fragment
     * unchanged.
     */
    private void updateFragmentCaptions(int position, boolean isVisible, boolean fromUserInteraction) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment currentFrag =
                    (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
            if (currentFrag != null) {
                currentFrag.setCaptionVisible(isVisible, fromUserInteraction);
            }
        }
    }

    /**
     * Streams the asset in 8 KB chunks until read returns -1, then closes the streams in the
     * finally block. Errors are logged and rethrown, which lets copyPhotoToPictures skip the media
     * scan.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File destinationFile) throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            byte[] data = new byte[8192];
            int count;
            inputStream = new BufferedInputStream(assetFile.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Inflates the layout that must contain the pager and contentAdLayout views that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 2 answers the storage request made by setWallpaperWithPermission. A denial leaves
        // the wallpaper unchanged and shows no message. Any other code goes to the superclass.
        switch (requestCode) {

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setPhoto(pager.getCurrentItem());
                }

            }
            break;

            default: {
                // Call up for any permission requests that are unexpected.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }
    }

    /**
     * Listens for the system wallpaper-changed broadcast and shows the success toast only while
     * wallpaperSetPending is set. It then clears the flag, so a later change made elsewhere shows
     * nothing.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * fragmentsByPosition holds a weak reference to the fragment last instantiated at each
     * position. This lets the caption toggle reach pages the pager still holds without keeping
     * them alive. Entries are cleared rather than removed when a page is replaced or destroyed.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentsByPosition = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a fragment from the same index of the file, title and caption arrays. The title
         * and caption arrays must therefore be at least as long as the file array, which alone
         * sets getCount. The file name gets the same gallery folder prefix that getPhotoPath uses,
         * and the current captionsVisible is passed in so new pages match the toggle.
         */
        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment newFragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery129585_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery129585_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery129585_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    newFragment = PhotoViewerFragment.newInstance("Gallery129585/gallery_749434_693820_129585/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, imageLoader);
                }
            }
            return newFragment;
        }

        /**
         * Reads the file array on every call, so the page count follows that one resource alone.
         */
        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery129585_photo_files).length;
        }

        /**
         * Clears any earlier reference for this position, then stores a reference to whatever
         * fragment the base adapter returned, whether it was restored or newly created.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            final Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment detailFragment = (PhotoViewerFragment)fragment;
                WeakReference<Fragment> oldReference =
                        fragmentsByPosition.get(position);
                if (oldReference != null) {
                    oldReference.clear();
                }
                fragmentsByPosition.put(position, new WeakReference<Fragment>(detailFragment));
            }
            return fragment;
        }

        /**
         * The map keeps the cleared reference, so a later get on it yields null and the caption
         * loop in onOptionsItemSelected skips that position.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakReference = fragmentsByPosition.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    /**
     * Reapplies the current caption state to the page at position and to the page after it,
     * without marking the change as user interaction. positionOffset is not used.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position+1, captionsVisible, false);
    }

    /**
     * Clears the pager's activeView field before reapplying the caption state to the page at
     * position.
     */
    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        updateFragmentCaptions(position, captionsVisible, false);
    }

    /**
     * captionsVisible is restored before the adapter is created so the first pages are built with
     * the saved state. The image loader is fetched first as well, because getItem passes it into
     * every fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery129585_activity_title);

        if (savedInstanceState != null) {
            // A missing "CaptionState" key gives true, the same default that
            // onRestoreInstanceState uses.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsDefault;
        }

        imageLoader = ReadingState.getInstance(this);

        // Registered here and released in onDestroy, so the receiver stays active for the whole
        // life of the activity, including while it is stopped.
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages. At a density of 2.0 that is 32 px.
        // The cast drops fractions, so at a density of 1.33 the gap is 21.28, stored as 21.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);

        // The activity itself receives the pager callbacks, whose onPageScrolled and
        // onPageSelected keep captions in step as pages move.
        pager.setOnPageChangeListener(this);
        // No extras, or an "index_position" of -1, leaves the pager on its first page. The jump
        // happens without animation and after the adapter is set, so the index refers to the
        // adapter's pages.
        if (restoreIndexFromIntent) {
            final Bundle extras = getIntent().getExtras();
            int targetIndex = -1;
            if (extras != null) {
                targetIndex = extras.getInt("index_position", -1);
            }
            if (targetIndex != -1) {
                pager.setCurrentItem(targetIndex, false);
            }
        }

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Fills contentAdLayout with the banner configured for content screens.
        AdManager.loadContentAd(this, adLayout);

    }

    /**
     * The XML menu is inflated first. Items are then removed when captions default to off or
     * wallpapers are unsupported. Share is added in code rather than in XML, always shown as an
     * action, with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns a chooser that wraps an ACTION_SEND intent of type image/jpeg for every photo. Its
     * stream is a content URI made of the app's provider authority followed by the asset path from
     * getPhotoPath. It returns null when sharing is off or the position has no photo.
     */
    private Intent createShareIntent(int position) {
        Intent sharingIntent = null;

        if (canShare) {
            if (canShare) {
                sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("image/jpeg");

                String assetFile = getPhotoPath(position);
                if (assetFile != "") {
                    Uri shareUri =
                            Uri.parse("content://com.dorvevik.car.wallpapers.provider.FileAssetProvider/" + assetFile);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                } else {
                    sharingIntent = null;
                }
            }

            if (sharingIntent != null) {
                sharingIntent = Intent.createChooser(sharingIntent, getString(R.string.share_using));
            }
        }
        return sharingIntent;
    }

    /**
     * Reports the gallery title string as the screen title for analytics, with "Photo" as the
     * screen type below.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery129585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps a page index to its asset path by adding the gallery folder prefix. The empty string is
     * the no-photo result: it is returned for an index outside the file array, such as -1 or
     * getCount(), and for an empty entry. Callers check for it before using the path.
     */
    private String getPhotoPath(int position) {
        String[] fileArray = getResources().getStringArray(R.array.Gallery129585_photo_files);
        String result = "";
        if ((position >= 0) && (position < fileArray.length) &&
                (fileArray[position] != "")) {
            result =
                    "Gallery129585/gallery_749434_693820_129585/" + fileArray[position];
        }
        return result;
    }

    /**
     * Has two routes. On Gingerbread and later, or when ExternalAppHelper forces a chooser, the
     * photo is copied out, given a MediaStore content URI and offered to other apps with
     * ACTION_ATTACH_DATA. On older releases it is written directly through WallpaperManager.
     * Nothing happens when canSetWallpaper is false.
     */
    private void setPhoto(int position) {
        Context context = this;
        if (canSetWallpaper) {
            Uri targetUri;
            String assetFile;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || ExternalAppHelper.isExternalAppRequired()) {
                if (canSetWallpaper) {
                    assetFile = getPhotoPath(position);
                    if (assetFile != "") {
                        targetUri = copyPhotoToPictures(position, canSetWallpaper);
                        File sourceFile = new File(targetUri.getPath());

                        final String filePath = sourceFile.getAbsolutePath();
                        // Looks up the copy's MediaStore row by its absolute path in the DATA
                        // column. A match gives a content URI that ends in the row id; id 42, for
                        // example, yields EXTERNAL_CONTENT_URI followed by "/42".
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns._ID},
                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[]{filePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            targetUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            // The media scan started by copyPhotoToPictures may not have finished
                            // yet, so when no row exists one is inserted for the file. If the file
                            // itself is missing, nothing is offered to other apps.
                            if (sourceFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, filePath);
                                targetUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            } else {
                                targetUri = null;
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (targetUri != null) {
                            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(targetUri, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            // The read and write grants let the app chosen from the chooser open
                            // this content URI through the grant.
                            setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));

                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The asset path is used as the event label, so set-as events can be
                            // told apart per photo.
                            Analytics.trackEvent("Photo", "Set picture as", assetFile);
                            Analytics.trackEvent("Photo", "Set picture as");
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                if (ExternalAppHelper.shouldShowMissingAppDialog()) {
                                    ExternalAppHelper.showMissingAppDialog(this);
                                } else {
                                    try {
                                        if (assetFile != "") {
                                            try {
                                                // Set before the write so the broadcast that follows
                                                // a successful setStream finds it set. An
                                                // IOException resets the flag and shows the failure
                                                // toast instead.
                                                wallpaperSetPending = true;
                                                InputStream is = getResources().getAssets().open(assetFile);
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                                                try {
                                                    wallpaperManager.setStream(is);
                                                } finally {
                                                    is.close();
                                                }

                                                Analytics.trackEvent("Photo", "Set as wallpaper", assetFile);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            } catch (IOException e2) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e3) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (canSetWallpaper){
                // Pre-Gingerbread route: writes the asset stream straight to the wallpaper, with
                // the same pending flag, toast and analytics as the fallback above.
                assetFile = getPhotoPath(position);
                if (assetFile != "") {
                    try {
                        wallpaperSetPending = true;
                        InputStream is = getResources().getAssets().open(assetFile);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                        try {
                            wallpaperManager.setStream(is);
                        } finally {
                            is.close();
                        }

                        Analytics.trackEvent("Photo", "Set as wallpaper", assetFile);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Acts on the page shown when the entry is chosen. Group 1 is the wallpaper entry and group 3
     * the share entry added in onCreateContextMenu. Both report the item as handled even when the
     * feature is turned off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int currentIndex = pager.getCurrentItem();

        if (currentIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Set as wallpaper
                    if (canSetWallpaper) {
                        setWallpaperWithPermission();
                    }
                }
                handled = true;
                break;
                case 2: {
                }
                handled = true;
                break;
                case 3: {
                    // Share
                    if (canShare) {
                        Intent shareIntent = createShareIntent(currentIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                handled = true;
                break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Entries are told apart by group id, 1 for wallpaper and 3 for share, all with item id 0.
     * onContextItemSelected switches on the same group ids, so the two methods must change
     * together.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, keeping the background-image
     * choice. Any other style from the superclass passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Parent navigation is offered only when the theme check matches "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.matchesTheme(this, "material");
    }

    /**
     * Supplies the class names listed in activity_000_classes as this activity's parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                startActivity(createShareIntent(pager.getCurrentItem()));
            }
            break;
            // Flips the shared flag and updates the current page with fromUserInteraction true.
            // Every other live page found through the adapter's weak references is updated without
            // it, and pages not yet created pick up captionsVisible from getItem.
            case R.id.captions: {
                captionsVisible = !captionsVisible;
                int currentPosition = pager.getCurrentItem();
                updateFragmentCaptions(currentPosition, captionsVisible, true);
                for (int index = 0; index < pagerAdapter.getCount(); ++index) {
                    WeakReference<Fragment> fragmentRef =
                            pagerAdapter.fragmentsByPosition.get(index);
                    PhotoViewerFragment fragment = (PhotoViewerFragment)((fragmentRef != null) ? fragmentRef.get() : null);
                    if (index != currentPosition && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
            }
            break;
            // Goes through the storage-permission check, which calls setPhoto once permission is
            // available.
            case R.id.set_as_wallpaper: {
                setWallpaperWithPermission();
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under "CaptionState", the key that onCreate and onRestoreInstanceState read
            // back with a default of true.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        // Reads the same key onCreate already read from this bundle, before the superclass
        // restores the view state.
        if (savedInstance != null) {
            captionsVisible = savedInstance.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
        // the activity and keep a reference to it.
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }
}
