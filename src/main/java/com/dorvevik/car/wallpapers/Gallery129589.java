/*
 * Shows a grid of photo thumbnails drawn from bundled assets and lets the user open a photo, share
 * it, or use it as wallpaper. onCreate sizes the thumbnails from the display, builds the grid and
 * PhotoAdapter, and registers a wallpaper-change receiver that onDestroy unregisters. Tapping an
 * item launches a content activity with its position. A long press builds a context menu whose
 * item id is the adapter position and whose group id picks wallpaper (1) or share (3). The
 * wallpaper path first checks storage write permission and keeps the position in pendingItemId so
 * onRequestPermissionsResult can resume it; WallpaperChangeReceiver reads the shared
 * wallpaperSetPending flag to confirm direct sets.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery129589 extends AndromoActivity {

    /**
     * Stays at -1 until onCreate resolves it; a value assigned before onCreate is kept.
     */
    int galleryId = -1;
    private int selectedIndex = -1;
    /**
     * False on devices DeviceChecks reports as lacking wallpaper support; it gates the wallpaper
     * menu entry, the context-menu listener and applyWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceChecks.isWallpaperUnsupported();
    /**
     * With both this and wallpaperEnabled false, view holders register no context-menu listener at
     * all.
     */
    private boolean shareEnabled = true;
    /**
     * Raised just before a direct WallpaperManager set and lowered on IOException or when
     * WallpaperChangeReceiver shows the success toast, so only a set started here gets that toast.
     */
    private boolean wallpaperSetPending = false;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Both are zero until onCreate computes them; PhotoViewHolder reads thumbnailSize, so holders
     * must not be created before that calculation, which is why the adapter is built afterwards.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing decoration; 0 or any other value selects a vertical list.
     */
    private int layoutType = 1;
    Gallery129589.PhotoAdapter photoAdapter;

    /**
     * Shared by all instances; used only by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Binds one thumbnail per entry of the photo index array, so the item count is that array's
     * length. The same position later reaches getPhotoPath, which indexes a different array,
     * Gallery129589_photo_files.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {

        private ReadingState wallpaperCache = null;
        private final LayoutInflater inflater;
        int photoArrayId = R.array.Gallery129589_photo_index_files;
        /**
         * Field initializers run when the adapter is constructed, so the name array is read once
         * per adapter through the enclosing activity's resources.
         */
        Resources resources = getResources();
        String[] photoNames = resources.getStringArray(photoArrayId);

        private Context context;

        /**
         * One grid cell: a tap opens the photo, and a long press offers wallpaper and share
         * actions through the context menu.
         */
        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                // Registered only when at least one menu action exists, so no menu with a header
                // and no entries can appear.
                if (wallpaperEnabled || shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (null != thumbnail)
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
            }

            @Override
            public final void onClick(View v) {
                // Can be RecyclerView.NO_POSITION during a layout change; it is passed on
                // unchanged.
                int position = getAdapterPosition();
                try {
                    // The content activity is looked up by name, so if that class is absent the
                    // tap quietly does nothing.
                    Class<?> contentClass = Class.forName("com.dorvevik.car.wallpapers.Gallery129589_Content");
                    Intent launchIntent = new Intent(Gallery129589.this, contentClass);
                    // With CLEAR_TOP, an instance of the content activity already in the task has
                    // the activities above it cleared instead of a second copy being stacked.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.putExtra("index_position", position);
                    ActivityLauncher.launch(Gallery129589.this, launchIntent);
                } catch (ClassNotFoundException e) {
                    // Without the content activity there's nowhere to show the photo, so don't do anything.
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position goes in as the item id, and onContextItemSelected reads it
                // back as the photo index.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // Group 1 means wallpaper and group 3 means share; onContextItemSelected
                    // switches on these ids.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        public PhotoAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // Obtained once per adapter and used by onBindViewHolder to look up each thumbnail
            // drawable.
            wallpaperCache = ReadingState.getInstance(context);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder;
            if (null != photoViewHolder && null != photoViewHolder.thumbnail) {
                // For example, if photoNames[2] is "b.jpg", the path is the gallery folder prefix
                // followed by "b.jpg".
                String assetFileName = "Gallery129589/gallery_749434_693820_129589/" + photoNames[position];
                ImageLoadTask loadItemTask = new ImageLoadTask(photoViewHolder.thumbnail, assetFileName);
                // The tag records which asset this view was last asked to show. It is cleared when
                // loadDrawable returns a drawable at once; otherwise it stays while loadItemTask
                // is handed over.
                photoViewHolder.thumbnail.setTag(assetFileName);
                BitmapDrawable wallpaperDrawable = wallpaperCache.loadDrawable(assetFileName, loadItemTask);
                if (null != wallpaperDrawable) {
                    photoViewHolder.thumbnail.setImageDrawable(wallpaperDrawable);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return photoNames.length;
        }
    }

    /**
     * The index is an adapter position. On GINGERBREAD or later, or when ExternalAppHelper
     * requires an outside app, the asset is copied to storage and offered through a chooser;
     * otherwise it is set directly with WallpaperManager.
     */
    private void applyWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || ExternalAppHelper.isExternalAppRequired()) {
                if (wallpaperEnabled) {
                    // Offer the saved image to any app that can use it, e.g. to set it as the wallpaper.
                    String wallpaperName = getPhotoPath(index);
                    // An empty path means the photo files array has no asset for this index, and
                    // nothing happens.
                    if (wallpaperName != "") {
                        // The copy's file URI is used only to get its absolute path for the
                        // MediaStore lookup.
                        Uri wallpaperUri = saveWallpaperImage(index, wallpaperEnabled);
                        File wallpaperFile = new File(wallpaperUri.getPath());
                        String originalWallpaperDataPath = wallpaperFile.getAbsolutePath();

                        Uri resolvedUri = null;
                        // Looks for an existing MediaStore row whose DATA column equals the copy's
                        // path, so an image indexed earlier reuses its content URI.
                        Cursor cursor = getContentResolver()
                                .query(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[]{MediaStore.Images.Media._ID},
                                        MediaStore.Images.Media.DATA + "=? ",
                                        new String[]{originalWallpaperDataPath}, null);
                        if (null != cursor && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            resolvedUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (wallpaperFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, originalWallpaperDataPath);
                            resolvedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // Closed only after both branches finish, whether or not a row was found.
                        if (null != cursor)
                            cursor.close();

                        if (resolvedUri != null) {
                            // ATTACH_DATA with an image MIME type and read/write URI grants lets
                            // the chosen app, such as a wallpaper setter, open the content URI.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(resolvedUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Two events are logged: one labelled with the asset path and one
                            // without a label.
                            Analytics.trackEvent("Photo", "Set picture as", wallpaperName);
                            Analytics.trackEvent("Photo", "Set picture as");
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // When no app handles the chooser, either the missing-app dialog
                                // is shown or the wallpaper is set directly from the asset.
                                if (ExternalAppHelper.shouldShowMissingAppDialog()) {
                                    ExternalAppHelper.showMissingAppDialog(this);
                                } else {
                                    try {
                                        // If the appropriate handler was not found, then
                                        // set the image as the desktop wallpaper directly (at least try!);
                                        if (wallpaperName != "") {
                                            try {
                                                // Raised before setStream so the WALLPAPER_CHANGED
                                                // broadcast it triggers is matched to this set and
                                                // produces the success toast.
                                                wallpaperSetPending = true;
                                                InputStream wallpaperInputStream = getResources().getAssets().open(wallpaperName);
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                try {
                                                    // The asset stream is closed in finally even when
                                                    // setStream throws.
                                                    wallpaperManager.setStream(wallpaperInputStream);
                                                } finally {
                                                    wallpaperInputStream.close();
                                                }

                                                Analytics.trackEvent("Photo", "Set as wallpaper", wallpaperName);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            } catch (IOException e1) {
                                                // An IOException from opening the asset or from
                                                // setStream lowers the flag, so a later, unrelated
                                                // wallpaper change does not show a success toast.
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Older platforms without the chooser: set the image as the wallpaper directly.
                String wallpaperPath = getPhotoPath(index);
                if (wallpaperPath != "") {
                    try {
                        // Uses the same flag rules as the fallback above: raised before the set
                        // and lowered on failure.
                        wallpaperSetPending = true;
                        InputStream wallpaperInputStream = getResources().getAssets().open(wallpaperPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(wallpaperInputStream);
                        } finally {
                            wallpaperInputStream.close();
                        }

                        Analytics.trackEvent("Photo", "Set as wallpaper", wallpaperPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Reads the photo files array by index, so an index outside the array, including -1, throws. A
     * non-empty entry such as "b.jpg" gets the gallery folder prefix; an empty entry gives an
     * empty string.
     */
    private String getPhotoPath(int index) {
        String photoFiles[] = getResources().getStringArray(R.array.Gallery129589_photo_files);
        String assetpath = photoFiles[index];
        if (assetpath != "")
            assetpath = "Gallery129589/gallery_749434_693820_129589/" + assetpath;
        else
            assetpath = "";
        return assetpath;
    }

    /**
     * Returns a chooser for ACTION_SEND whose stream is the asset provider's content URI with the
     * asset path appended, or null when the index has no asset path.
     */
    private Intent buildShareBitmapIntent(int index) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The type is always image/jpeg, whatever the asset's extension.
        shareIntent.setType("image/jpeg");
        String assetPath = getPhotoPath(index);
        if (assetPath != "") {
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://com.dorvevik.car.wallpapers.provider.FileAssetProvider/" + assetPath));
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Copies the asset at the given index into the public pictures folder and returns a file URI
     * for the copy. It returns null only when there is no path. If the copy fails, the URI is
     * still returned, but the partial file is deleted and the failure toast shown.
     */
    private Uri saveWallpaperImage(int index, boolean isWallpaper) {

        String wallpaperAssetLocation = getPhotoPath(index);
        if (wallpaperAssetLocation != "") {
            // The asset path is parsed as a URI only to take its last segment as the file name.
            Uri uri = Uri.parse(wallpaperAssetLocation);
            if (null != uri) {
                String wallpaperFileNameWithoutExt = "wallpaper";
                String wallpaperFileExtension = "";
                String resolvedUriString = null;
                File resolvedWallpaperFile = null;
                Uri resolvedWallpaperUri = null;
                String fileName = uri.getLastPathSegment();
                // The extension keeps its dot: "b.jpg" gives ".jpg".
                wallpaperFileExtension = fileName.substring(fileName.lastIndexOf("."));
                // For wallpaper copies the base name is always "wallpaper", so "b.jpg" becomes
                // "wallpaper.jpg", with a number added later if that name is taken.
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        wallpaperFileExtension = fileName.substring(fileName.lastIndexOf("."));
                        wallpaperFileNameWithoutExt = "wallpaper";
                    } else {
                        wallpaperFileNameWithoutExt = "wallpaper";
                        wallpaperFileExtension = ".jpg";
                    }
                } else {
                    if (fileName != null && !"".equals(fileName)) {
                        wallpaperFileNameWithoutExt = fileName;
                    } else {
                        wallpaperFileNameWithoutExt = "image";
                        wallpaperFileExtension = ".jpg";
                    }
                }

                // Save the copy into a folder under the public pictures directory
                File publicPicturesDirectory = null;
                // FROYO and later use the public pictures directory; older builds put together the
                // same location from the external storage root. Both paths end in the fixed
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    publicPicturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Muscle Car Wallpapers");
                else {
                    publicPicturesDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Muscle Car Wallpapers");
                }
                // Missing parent folders are created as well.
                if (!publicPicturesDirectory.exists())
                    publicPicturesDirectory.mkdirs();
                String publicPicturesDirectoryPath = publicPicturesDirectory.getAbsolutePath();
                if (null != publicPicturesDirectoryPath)
                    resolvedUriString = buildUniqueFileUri(publicPicturesDirectoryPath, wallpaperFileNameWithoutExt, wallpaperFileExtension);
                if (null != resolvedUriString) {
                    resolvedWallpaperUri = Uri.parse(resolvedUriString);
                    if (null != resolvedWallpaperUri)
                        resolvedWallpaperFile = new File(resolvedWallpaperUri.getPath());
                }
                // The file is null only when no unique URI could be built, and then nothing is
                // copied, though the URI is still returned.
                if (null != resolvedWallpaperFile) {
                    try {
                        AssetFileDescriptor assetFileDescriptor = this.getResources().getAssets().openFd(wallpaperAssetLocation);
                        copyAssetToFile(assetFileDescriptor, resolvedWallpaperFile);
                        // The media-scan broadcast asks the system to index the new file so
                        // gallery apps and MediaStore queries can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resolvedWallpaperUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        resolvedWallpaperFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return resolvedWallpaperUri;
            }
        }
        return null;
    }

    /**
     * Copies the asset stream to the file in 8192-byte chunks. Errors are printed and rethrown to
     * the caller, and both streams are closed in finally; closing the buffered output also flushes
     * its last chunk.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        final int BUFFER_SIZE = 8192;

        try {
            byte[] data = new byte[BUFFER_SIZE];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            // read returns -1 at end of stream, and only readResult bytes are written, so a short
            // final chunk does not write stale bytes left in the buffer.
            for (int readResult; (readResult = inputStream.read(data)) != -1; ) {
                outputStream.write(data, 0, readResult);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (null != inputStream)
                inputStream.close();
            if (null != outputStream)
                outputStream.close();
        }
    }

    private static String buildUniqueFileUri(String wallpaperDirectory, String filename, String extension) {
        String testFileName = filename + extension;
        File testFile = new File(wallpaperDirectory, testFileName);
        int count = 0;
        while (testFile.exists()) {
            count++;
            testFileName = filename + count + extension;
            testFile = new File(wallpaperDirectory, testFileName);
        }
        return "file://" + wallpaperDirectory + File.separator + testFileName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings are supplied to the base activity for its analytics reporting.
        return getString(R.string.Gallery129589_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when themeChecker matches the "material"
        // theme.
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The item id is the adapter position set in onCreateContextMenu. NO_POSITION, and any group
     * other than 1, 2 or 3, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: // Wallpaper
                    if (wallpaperEnabled) {
                        // Request code 2 must match the case handled in
                        // onRequestPermissionsResult.
                        permissionRequestCode = 2;
                        // The position is stored because the permission result arrives later in a
                        // separate callback.
                        pendingItemId = index;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // When the system advises a rationale, a dialog explains the request
                            // first. Only OK asks for the permission; Cancel does nothing, and
                            // pendingItemId is left unused.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked
                                                ActivityCompat.requestPermissions(Gallery129589.this, new
                                                        String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                        }
                                    }
                                };

                                String rationale = getString(R.string.file_save_permission_request);
                                AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(rationale)
                                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                                        .setNegativeButton(android.R.string.cancel, dialogClickListener);
                                builder.create().show();
                            } else {
                                ActivityCompat.requestPermissions(this, new
                                        String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                        } else {
                            // Permission already granted, so the wallpaper flow runs at once.
                            applyWallpaper(pendingItemId);
                        }
                    }
                    break;
                // Group 2 is consumed without any action.
                case 2:
                    break;
                case 3: // Share
                    if (shareEnabled) {
                        // buildShareBitmapIntent gives null when the index has no asset path, and
                        // then no chooser is started.
                        Intent shareIntent = shareEnabled ? buildShareBitmapIntent(index) : null;
                        if (null != shareIntent)
                            startActivity(shareIntent);
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo awaiting the permission result is kept across a recreation.
        if (savedInstanceState != null)
            pendingItemId = savedInstanceState.getInt("PendingItemId");

        // Registered for the whole activity lifetime and paired with the unregister in onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        // A gallery id set before onCreate is kept. It is only looked up when still at its -1
        // default.
        if (galleryId == -1) {
            galleryId = GalleryIdProvider.getGalleryId(this);
        }
        setToolbarTitle(R.string.Gallery129589_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (null != recyclerView) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Example: on a 1080x1920 display, min(360, 640) = 360, so there are 3 columns and the
            // size stays 360. On 1920x1080, min(640, 360) = 360 and 1920/360 = 5.
            thumbnailSize = Math.min(display.getWidth() / 3,
                    display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // Rounds the column count up when the width is not an exact multiple. In the 1920
            // example, 5 < 5.33, so there are 6 columns and cells shrink to fill the width without
            // a gap.
            if (columnCount < (display.getWidth() / (double)thumbnailSize))
                columnCount += 1;
            // The final size divides the width evenly among the columns, for example 1920/6 = 320,
            // dropping any leftover pixels.
            thumbnailSize = display.getWidth() / columnCount;

            // Declares that adapter changes never resize the RecyclerView itself, which lets it
            // skip relayout of its own bounds.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager  = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            photoAdapter = new Gallery129589.PhotoAdapter(this);

            // Spacing is added only in grid mode.
            if (layoutType == 1)
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));

            recyclerView.setAdapter(photoAdapter);
        }
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is not kept after the activity is
        // destroyed.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Set to 2 before each storage permission request.
     */
    int permissionRequestCode;
    /**
     * Holds the photo position waiting on a permission result; saved and restored across
     * recreation.
     */
    private int pendingItemId;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putInt("PendingItemId", pendingItemId);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Only code 2 is handled here. A cancelled request gives empty result arrays, and a denial
        // does nothing; other codes go to the superclass.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pendingItemId);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Confirms a direct wallpaper set started by this activity.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Lowering the flag after the toast means each direct set shows one confirmation, and
            // wallpaper changes made elsewhere show none.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
