/*
 * Shows a grid of photo thumbnails bundled in the app's assets and lets the user open a photo, set
 * it as wallpaper or share it from a long-press menu. onCreate sizes the thumbnails from the
 * display, attaches a PhotoAdapter to the RecyclerView and registers a receiver for
 * wallpaper-change broadcasts. A tap launches the content activity with the tapped index. The
 * wallpaper menu item first checks the storage write permission and stores the index in
 * pendingItemId, so onRequestPermissionsResult can resume with setAsWallpaper. setAsWallpaper
 * either streams the asset straight into WallpaperManager or exports it to the public pictures
 * folder and hands a media store Uri to a "set as" chooser. The wallpaperSetPending flag decides
 * whether the receiver shows a success toast.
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Gallery129585 extends AndromoActivity {

  /**
   * Request code passed to requestPermissions, and matched in onRequestPermissionsResult to resume
   * the wallpaper action.
   */
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

  /**
   * Static, so one instance is shared by every instance of this activity; it is only read in
   * isParentReachable.
   */
  private static ThemeChecker themeChecker = new ThemeChecker();

  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;
  PhotoAdapter photoAdapter;
  int galleryId = -1;

  private int lastSelectedIndex = -1;
  /**
   * Evaluated once per activity instance. It gates the wallpaper menu item, the registration of
   * the context menu listener and the whole body of setAsWallpaper.
   */
  private boolean canSetWallpaper = !DeviceChecks.isWallpaperUnsupported();
  private boolean canShare = true;
  /**
   * Set to true just before a direct WallpaperManager.setStream call, and cleared on IOException
   * or by WallpaperChangeReceiver once the toast is shown. The chooser path never sets it, so
   * changes made by another app produce no toast here.
   */
  private boolean wallpaperSetPending = false;
  /**
   * Final, so the same receiver object that onCreate registers is the one onDestroy unregisters.
   */
  private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
  /**
   * thumbnailSize and columnCount stay 0 until onCreate derives them from the display. They must
   * be set before any PhotoViewHolder is created, because each holder reads thumbnailSize.
   */
  private int thumbnailSize = 0;
  private int columnCount = 0;
  /**
   * 1 selects the grid layout in onCreate. 0 or any other value gives a single-column list without
   * spacing decoration.
   */
  private int layoutType = 1;

  /**
   * Places specified photo on external storage and returns its path. Will check for
   * file existence and generate a new name based on the original filename if neccessary.
   * @param indexPosition index of the photo to be exported
   * @param useAsWallpaper describes if the filename should be modified to fit wallpaper
   *   purpose
   * @return file Uri of the photo file on external storage
   */
  private Uri exportPhotoUri(int indexPosition, boolean useAsWallpaper) {
    // Both stay null unless every step succeeds, and a null fileUri is what the caller receives.
    Uri fileUri = null;
    File destFile = null;
    // get the asset file path
    String photoAssetPath = getPhotoAssetPath(indexPosition);
    if (photoAssetPath != "") {
      // extract extension and also relative filename if possible
      Uri srcAssetUri = Uri.parse(photoAssetPath);
      if (srcAssetUri != null) {
        String filename = srcAssetUri.getLastPathSegment();
        // The extension keeps its leading dot, so "car.png" yields ".png". uniqueFileUri expects
        // it in that form.
        String extension = filename.substring(filename.lastIndexOf("."));
        // if the photo is being set as wallpaper then use "wallpaper" as the base filename
        if (useAsWallpaper) {
          if (filename == null || "".equals(filename)) {
            filename = "wallpaper";
            extension = ".jpg";
          } else {
            extension = filename.substring(filename.lastIndexOf("."));
            filename = "wallpaper";
          }
        } else {
          if (filename == null || "".equals(filename)) {
            filename = "image";
            extension = ".jpg";
          }
        }
        File dir;
        // Both branches name the same "Muscle Car Wallpapers" folder under the pictures directory.
        // The first uses the public pictures API, which is only available from API level 8.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
          // place in standard picture directory (requires minimum API level 8)
          dir = new File(Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES), File.separator +"Muscle Car Wallpapers");
        } else {
          // fallback - build the pictures path under the external storage root
          dir = new File(Environment.getExternalStorageDirectory() +
              File.separator + "Pictures" + File.separator + "Muscle Car Wallpapers");
        }
        if (!dir.exists()) {
          dir.mkdirs();
        }
        String dirPath = dir.getAbsolutePath();
        String destFileUri = null;
        if (dirPath != null) {
          // generate the destination file uri
          destFileUri = uniqueFileUri(dirPath, filename, extension);
        }
        if (destFileUri != null) {
          fileUri = Uri.parse(destFileUri);
          if (fileUri != null) {
            destFile = new File(fileUri.getPath());
          }
        }
        if (destFile != null) {
          // at this stage we can assume that the file doesn't exist so perform the copy
          try {
            AssetFileDescriptor srcAssetFd = getResources().getAssets()
                .openFd(photoAssetPath);
            // openFd opens the asset through a descriptor, and copyStreamToFile reads it from that
            // descriptor.
            copyStreamToFile(srcAssetFd, destFile);
            // scan the new file
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
          } catch (IOException ex) {
            ex.printStackTrace();
            destFile.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
    // The Uri is returned even when the copy threw, because the IOException is caught after
    // fileUri was set; the failed copy is then deleted, so no file is found there to offer. It
    // is null only when no asset path or destination could be built.
    return fileUri;
  }

  /**
   * Determine the path to the asset file associated with the currently displayed picture.
   * @param indexPosition index of the photo
   * @return String containing the asset file path
   */
  private String getPhotoAssetPath(int indexPosition) {
    String photoAssetPath = "";
    // indexPosition indexes this array, while the adapter's positions come from the
    // photo_index_files array. Both arrays must therefore list the photos in the same order.
    String[] photoFilenames = getResources().getStringArray(R.array.
        Gallery129585_photo_files);
    if (photoFilenames[indexPosition] != "") {
      // This prefix must match the one in PhotoAdapter.onBindViewHolder, so that a thumbnail and
      // its exported photo come from the same asset folder.
      photoAssetPath = "Gallery129585/gallery_749434_693820_129585/" + photoFilenames[
          indexPosition];
    }
    return photoAssetPath;
  }

  /**
   * Builds a file Uri for the given path, and appends a suffix to the filename if
   * required to ensure that the file doesn't already exist.
   * @param dirPath destination directory
   * @param filename base filename
   * @param extension file extension string (must include leading period ('.')
   * @return Uri of the generated file
   */
  private static String uniqueFileUri(String dirPath, String filename,
      String extension) {
    // The unsuffixed name is tried first. With "wallpaper.jpg" and "wallpaper1.jpg" present, the
    // loop stops at suffix 2 and returns ".../wallpaper2.jpg".
    String uniqueFilename = filename + extension;
    File file = new File(dirPath, uniqueFilename);
    int suffixValue = 0;
    while (file.exists()) {
      suffixValue++;
      uniqueFilename = filename + suffixValue + extension;
      file = new File(dirPath, uniqueFilename);
    }
    // return the file:// uri
    return "file://" + dirPath + File.separator + uniqueFilename;
  }

  /**
   * Copies the data from an asset input stream to a file.
   * @param fromAssets asset file descriptor
   * @param toFile destination file
   * @throws IOException
   */
  private static void copyStreamToFile(AssetFileDescriptor fromAssets, File toFile)
      throws IOException {
    // The chunk size used for each read/write round trip.
    final int BUFFER_SIZE = 8192;
    OutputStream output = null;
    InputStream input = null;
    try {
      byte[] data = new byte[BUFFER_SIZE];
      input = new BufferedInputStream(fromAssets.createInputStream());
      output = new BufferedOutputStream(new FileOutputStream(toFile));
      int count;
      // read may return fewer bytes than the buffer holds, so only count bytes are written. -1
      // marks the end of the asset.
      while ((count = input.read(data)) != -1) {
        output.write(data, 0, count);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
      throw ex;
    } finally {
      // Closing output flushes the BufferedOutputStream. An error raised while closing is rethrown
      // after being printed, just as a copy error is.
      try {
        if (input != null) {
          input.close();
        }
        if (output != null) {
          output.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
        throw ex;
      }
    }
  }

  /**
   * Sets the given photo as the device wallpaper, either directly from the app's assets
   * or through an external "set as" app.
   * @param indexPosition Index of the photo to be set as wallpaper
   */
  private void setAsWallpaper(int indexPosition) {
    // check if the current version of android allows for setting wallpapers
    if (canSetWallpaper) {
      // The direct path is taken only below API level 9 and only when ExternalAppHelper reports
      // that no external app is required. Every other case goes through export and the
      // ACTION_ATTACH_DATA chooser.
      boolean setWallpaperNatively = false;
      // set directly only below API level 9 and when no external app is required
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD
          && !ExternalAppHelper.isExternalAppRequired()) {
        setWallpaperNatively = true;
      } else {
        setWallpaperNatively = false;
      }
      if (setWallpaperNatively) {
        String photoAssetPath = getPhotoAssetPath(indexPosition);
        if (photoAssetPath != "") {
          try {
            // set the wallpaper pending flag in order to display a success toast when the
            // wallpaper has been changed successfully
            wallpaperSetPending = true;
            InputStream photoInputStream = getResources().getAssets().open(
                photoAssetPath);
            // setStream reads the asset stream. The resulting ACTION_WALLPAPER_CHANGED broadcast
            // lets WallpaperChangeReceiver show the success toast because the flag was set first.
            try {
              WallpaperManager.getInstance(this).setStream(photoInputStream);
            } finally {
              photoInputStream.close();
            }
            Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
            Analytics.trackEvent("Photo", "Set as wallpaper");
          } catch (IOException ex) {
            // clear the pending flag (toast will not be shown)
            wallpaperSetPending = false;
            // use the Toast class to display a failed message
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                .show();
          }
        }
      } else {
        if (canSetWallpaper) {
          String photoAssetPath = getPhotoAssetPath(indexPosition);
          if (photoAssetPath != "") {
            // first export the photo to external storage using the standard photos folder
            Uri fileUri = exportPhotoUri(indexPosition, canSetWallpaper);
            File photoFile = new File(fileUri.getPath());
            String filePath = photoFile.getAbsolutePath();

            // check for existence of media file and get the Uri for it
            Uri uri = null;
            // Looks up an existing media store row whose DATA column equals the exported file's
            // absolute path, fetching only its _ID.
            String[] projection = new String[] {MediaStore.Images.ImageColumns._ID};
            String selection = MediaStore.MediaColumns.DATA + "=? ";
            String[] selectionArgs = new String[] {filePath};
            @SuppressWarnings("deprecation")
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media
                .EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
              int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
              int id = cursor.getInt(idColumn);
              // The item Uri is the collection Uri with the row id appended. An id of 42 gives the
              // images collection Uri followed by "/42".
              uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  String.valueOf(id));
            } else if (photoFile.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.ImageColumns.DATA, filePath);
              uri = getContentResolver().insert(MediaStore.Images.Media.
                  EXTERNAL_CONTENT_URI, values);
            }
            if (cursor != null) {
              cursor.close();
            }
            // proceed if we have a valid uri
            if (uri != null) {
              // ACTION_ATTACH_DATA asks the receiving app to use the image, for example as
              // wallpaper or as a contact photo. The extra repeats the MIME type under the key
              // "mimeType" for receivers that read it there.
              Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
              intent.setDataAndType(uri, "image/*");
              intent.putExtra("mimeType", "image/*");
              // set flags for read and write uri permission
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              // The chooser lets the user pick the handler every time. FLAG_ACTIVITY_NEW_TASK is
              // added to the chooser itself, not to the inner intent.
              Intent chooser = Intent.createChooser(intent, getString(
                  R.string.set_as_chooser_title));
              chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              Analytics.trackEvent("Photo", "Set picture as", photoAssetPath);
              Analytics.trackEvent("Photo", "Set picture as");
              try {
                startActivity(chooser);
              } catch (ActivityNotFoundException ex) {
                // When no app accepts the chooser, either a dialog is shown or the asset is set
                // directly through WallpaperManager, the same way as the direct path above.
                if (ExternalAppHelper.shouldShowMissingAppDialog()) {
                  // no app can handle the request - show a dialog
                  ExternalAppHelper.showMissingAppDialog(this);
                } else {
                  try {
                    if (photoAssetPath != "") {
                      try {
                        // set the wallpaper pending flag in order to display a success
                        // toast when the wallpaper has been changed successfully
                        wallpaperSetPending = true;
                        InputStream photoInputStream = getResources().getAssets().
                            open(photoAssetPath);
                        try {
                          WallpaperManager.getInstance(this).setStream(
                              photoInputStream);
                        } finally {
                          photoInputStream.close();
                        }
                        Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                      } catch (IOException ex2) {
                        // clear the pending flag (toast will not be shown)
                        wallpaperSetPending = false;
                        // use the Toast class to display a failed message
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                      }
                    }
                  } catch (NullPointerException ex2) {
                    // ignored
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    // Supplies the layout that onCreate later searches for the recycler and contentAdLayout views.
    setContentView(R.layout.photo_index_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery129585_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
  }

  @Override
  protected boolean isParentReachable() {
    // Whether the parent is reachable depends only on whether the activity's theme matches
    // "material".
    return themeChecker.matchesTheme(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string resource array instead of from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean finished = true;
    // The item id is the adapter position, and the group id is the action. onCreateContextMenu
    // adds group 1 for wallpaper and group 3 for share, each with the position as its id.
    int indexPosition = item.getItemId();
    // -1 is RecyclerView.NO_POSITION, which getAdapterPosition returns for a holder with no
    // current position. Such items are left to the superclass.
    if (indexPosition != RecyclerView.NO_POSITION) {
      switch (item.getGroupId()) {
      case 1:
        if (canSetWallpaper) {
          // set wallpaper operation needs the WRITE_EXTERNAL_STORAGE permission, so
          // first check if the permission has been granted
          permissionRequestCode = MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
          // Remembered so onRequestPermissionsResult knows which photo to act on once the grant
          // arrives.
          pendingItemId = indexPosition;
          if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog explains the request first. Only its positive button actually
            // asks for the permission, and the negative button does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              String message = getString(R.string.file_save_permission_request);
              DialogInterface.OnClickListener listener
                  = new DialogInterface.OnClickListener() {
                      public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                          ActivityCompat.requestPermissions(Gallery129585.this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              permissionRequestCode);
                        } break;
                        case DialogInterface.BUTTON_NEGATIVE: {
                        } break;
                        }
                      }
                    };
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setNegativeButton(android.R.string.cancel, listener);
                builder.create().show();
            } else {
              // The answer comes back asynchronously in onRequestPermissionsResult. setAsWallpaper
              // runs there, not here.
              ActivityCompat.requestPermissions(this, new String[] {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
          } else {
            // permission granted - continue
            setAsWallpaper(indexPosition);
          }
        }
        break;
      // Group 2 has no action, and onCreateContextMenu never adds items with this group.
      case 2: {
      } break;
      case 3: {
        if (canShare) {
          Intent shareIntent = null;
          if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String photoAssetPath = getPhotoAssetPath(indexPosition);
            if (photoAssetPath != "") {
              // The stream Uri is the provider authority followed by the asset path, so the shared
              // file is served from assets without being exported to storage.
              shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                  "content://com.dorvevik.car.wallpapers.provider." +
                  "FileAssetProvider/" + photoAssetPath));
              // Wrapping the intent in a chooser makes the user pick the target app each time. An
              // empty asset path leaves shareIntent null and nothing is started.
              shareIntent = Intent.createChooser(shareIntent,
                  getString(R.string.share_using));
            } else {
              shareIntent = null;
            }
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
      } break;
      default:
        finished = super.onContextItemSelected(item);
        break;
      }
    } else {
      finished = super.onContextItemSelected(item);
    }
    return finished;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (bundle != null) {
      pendingItemId = bundle.getInt("PendingItemId");
    }
    // register the wallpaper changed receiver to display a toast when the
    // wallpaper has been changed successfully
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered for the whole life of the activity and paired with the unregister call in
    // onDestroy.
    registerReceiver(wallpaperChangeReceiver, filter);
    if (galleryId == -1) {
      // Looked up only when galleryId still holds its -1 default.
      galleryId = GalleryIdProvider.getGalleryId(this);
    }
    // set toolbar title
    setToolbarTitle(R.string.Gallery129585_activity_title);
    recyclerView = findViewById(R.id.recycler);
    if (recyclerView != null) {
      // derive thumbnail size and column count from the screen dimensions
      Display display = ((WindowManager) this.getSystemService(
          Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The size starts at a third of the shorter screen side. For 1000x1800 this gives min(333,
      // 600) = 333.
      thumbnailSize = Math.min(display.getWidth() / 3,
          display.getHeight() / 3);
      // Integer division truncates: 1000 / 333 = 3.
      columnCount = display.getWidth() / thumbnailSize;
      // If the width is not an exact multiple of the size, one more column is added. 3 < 3.003
      // gives 4 columns. On a 1080-wide screen with size 360 the value 3 is already exact and
      // stays.
      if (columnCount < ((double) display.getWidth() / thumbnailSize)) {
        columnCount++;
      }
      // Spreads the width evenly over the final columns, so 1000 / 4 = 250 px per square
      // thumbnail.
      thumbnailSize = display.getWidth() / columnCount;
      recyclerView.setHasFixedSize(true);
      switch (layoutType) {
      case 0: {
        layoutManager = new LinearLayoutManager(this);
      } break;
      case 1: {
        layoutManager = new GridLayoutManager(this, columnCount);
      } break;
      default:
        layoutManager = new LinearLayoutManager(this);
      }
      recyclerView.setLayoutManager(layoutManager);
      photoAdapter = new PhotoAdapter(this);
      if (layoutType == 1) {
        // The spacing decoration is added only for the grid layout.
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
      }
      recyclerView.setAdapter(photoAdapter);
    }
    // load content ad
    LinearLayout adLayout = findViewById(
        R.id.contentAdLayout);
    // The ad is loaded into the contentAdLayout view of the layout chosen in setContentView.
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // unregister receiver for wallpaper change events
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
   * Package-private so the anonymous dialog listener can pass it to requestPermissions. It is set
   * just before that dialog is built.
   */
  int permissionRequestCode;
  /**
   * The adapter position of the photo awaiting the permission result. It holds the last value
   * stored, and is saved so that a recreation while the permission is asked keeps it.
   */
  private int pendingItemId;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("PendingItemId", pendingItemId);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    switch (requestCode) {
    // Only one permission is requested, so only grantResults[0] is checked. An empty array from a
    // cancelled request skips the action.
    case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] ==
          PackageManager.PERMISSION_GRANTED) {
        // permission was granted - start the operation that was previously cancelled
        setAsWallpaper(pendingItemId);
      }
      break;
    }
    default:
      // Results for other request codes are left to the superclass.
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

  /**
   * Adapter supplying the photo thumbnails to the recycler view.
   */
  public final class PhotoAdapter extends RecyclerView.Adapter {

    /**
     * A shared loader obtained through getInstance in the constructor. It returns a cached
     * drawable or works with the ImageLoadTask it is given.
     */
    private ReadingState imageLoader = null;
    private Context context;
    private final LayoutInflater inflater;
    int photoIndexArrayId;
    String[] photoFiles;
    Resources resources;

    public PhotoAdapter(Context context) {
      // Thumbnails come from photo_index_files, whose order must match photo_files. The same
      // position is later used by getPhotoAssetPath for export and sharing.
      photoIndexArrayId = R.array.Gallery129585_photo_index_files;
      resources = Gallery129585.this.getResources();
      photoFiles = resources.getStringArray(photoIndexArrayId);
      this.context = context;
      inflater = LayoutInflater.from(context);
      imageLoader = ReadingState.getInstance(context);
    }

    @Override
    public int getItemCount() {
      // One cell per entry in the thumbnail array.
      return photoFiles.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
      if (holder != null && holder.thumbnail != null) {
        String photoAssetPath = "Gallery129585/gallery_749434_693820_129585/" +
            photoFiles[position];
        ImageLoadTask loadTask = new ImageLoadTask(holder.thumbnail, photoAssetPath);
        // The tag is set to the path before loading. It is cleared only when loadDrawable returns
        // a drawable right away, so a null result leaves the view tagged with the path its
        // loadTask was built for.
        holder.thumbnail.setTag(photoAssetPath);
        BitmapDrawable bitmapDrawable = imageLoader.loadDrawable(photoAssetPath, loadTask);
        if (bitmapDrawable != null) {
          holder.thumbnail.setImageDrawable(bitmapDrawable);
          holder.thumbnail.setTag(null);
        }
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because the RecyclerView attaches the item view itself.
      View gridItemView = LayoutInflater.from(parent.getContext()).inflate(
          R.layout.index_grid_entry, parent, false);
      return new PhotoViewHolder(gridItemView);
    }

    /**
     * ViewHolder for a single photo thumbnail in the grid.
     */
    public final class PhotoViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

      ImageView thumbnail = null;

      public PhotoViewHolder(View itemView) {
        super(itemView);
        // set the event handler
        itemView.setOnClickListener(this);
        // The long-press menu is registered only when at least one of its actions is available.
        // Otherwise a long press shows nothing.
        if (canSetWallpaper || canShare) {
          // register the context menu handler
          itemView.setOnCreateContextMenuListener(this);
        }
        thumbnail = itemView.findViewById(R.id.thumbnail);
        if (thumbnail != null) {
          // Every cell is a square of the size onCreate computed, so the grid columns fill the
          // screen width.
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize,
              thumbnailSize));
        }
      }

      @Override
      public final void onClick(View view) {
        int indexPosition = getAdapterPosition();
        try {
          // The content activity is resolved by name at run time. If the class is missing, the tap
          // is ignored.
          Class<?> contentClass = Class.forName(
              "com.dorvevik.car.wallpapers.Gallery129585_Content");
          // launch the activity for the class, taking the selected index as a parameter
          Intent intent = new Intent(Gallery129585.this, contentClass);
          // reuse an existing instance instead of stacking a new one on top of it
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // The content activity reads the tapped position from the "index_position" extra.
          intent.putExtra("index_position", indexPosition);
          ActivityLauncher.launch(Gallery129585.this, intent);
        } catch (ClassNotFoundException ex) {
          // ignored
        }
      }

      @Override
      public final void onCreateContextMenu(ContextMenu menu, View itemView,
          ContextMenu.ContextMenuInfo menuInfo) {
        int indexPosition = getAdapterPosition();
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
          // The position travels as the item id and comes back through onContextItemSelected,
          // where group 1 selects the wallpaper action.
          menu.add(1, indexPosition, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
          menu.add(3, indexPosition, 0, R.string.photo_context_menu_share);
        }
      }
    }
  }

  /**
   * Receives every wallpaper change, including ones made by other apps. The toast appears only
   * when this activity set the pending flag first.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, final Intent intent) {
      if (wallpaperSetPending) {
        // display the toast message and clear the flag
        Toast.makeText(context, R.string.wallpaper_set_successfully,
            Toast.LENGTH_LONG).show();
        // Clearing the flag limits each direct wallpaper set to a single success toast.
        wallpaperSetPending = false;
      }
    }
  }
}
