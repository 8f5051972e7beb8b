package com.dorvevik.car.wallpapers;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.content.ContextCompat;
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

public class Gallery129589_Content extends AndromoActivity
    implements ViewPager.OnPageChangeListener  {
    
    /* 
    * Theme checker, used to decide whether the parent activity can be reached
    */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /*
    * UI Variable for hanging onto our photoPager and making references at any time
    */
    PhotoViewPager photoPager;
    int currentPosition = -1;
    /*
    * Optionally enable showing the initial position. 
    * False will start at the beginning
    */
    private boolean showInitialPosition = true;
    /*
    * Whether setting photos as wallpaper is available
    */
    private boolean wallpaperEnabled = !DeviceChecks.isWallpaperUnsupported();
    /*
    * Whether sharing photos is available
    */
    private boolean shareEnabled = true;
    /*
    * Initial default value for caption visibility
    */
    private boolean captionsDefault = true;
    /*
    * Photo loader handed to each photo fragment
    */
    private ReadingState imageLoader = null;
    /*
     * Request code for permission grant flows
     */
    private int permissionRequestCode;
    /*
     * Adapter to manage the view pager and fragments
     */
    PhotoPagerAdapter pagerAdapter;
    /*
     * Store current state of caption visibility across configuration changes
     */
    private boolean captionsVisible = captionsDefault;
    /*
     * Broadcast receiver to be notified of device wallpaper changed events
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Raised just before this activity starts a wallpaper set. It is cleared on an IOException or
     * after the success toast.
     */
    private boolean wallpaperSetPending = false;
    
    /**
     * Broadcast receiver to listen for wallpaper changed events. Shows a success message
     * when the change follows a wallpaper set started by this activity.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED arrives for any wallpaper change, including ones made by
            // other apps. The flag limits the toast to sets started here, and clearing it keeps it
            // to one toast per set.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /*
     * 
     * 
     * Event Interface implementations
     * 
     * 
     */
    
    /**
     * Nothing to do for this page event
     */
    @Override
    public final void onPageScrollStateChanged(int i) {
        return;
    }

    /**
     * Scroll position has changed
     */
    @Override
    public final void onPageScrolled(int i, float f, int pixels) {
        // Page i and the page after it can both be on screen during a scroll, so both get the
        // current caption state without notifying the fragment.
        updateFragmentCaptions(i, captionsVisible, false);
        updateFragmentCaptions(i+1, captionsVisible, false);
    }

    /**
     * The definitive new page selection is available
     */
    @Override
    public final void onPageSelected(int i) {
        photoPager.activeView = null;
        updateFragmentCaptions(i, captionsVisible, false);
    }
    
    /*
     * 
     * 
     * Overrides
     * 
     * 
     */
    
    
    /**
     * Return the title of this activity for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery129589_activity_title);
    }

    /**
     * Get the string constant to identify the category of analytics events for this activity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
    
    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts. Any other style id
        // from the base class passes through unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }
    
    /**
     * This activity does not apply a custom window color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Get the full names of the parent classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity shows the detail of a selected photo
     */
     @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Return whether navigation to the parent activity is allowed, as decided by the theme checker
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.matchesTheme(this, "material");
    }
    
    /**
     * This activity shows a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /*
     * 
     * 
     * User Actions
     * 
     * 
     */

    /**
     * Handle the system's 'Back' button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handle context menu requests by their group id
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int photoIndex = photoPager.getCurrentItem();
        if (photoIndex != -1) {
            // Group ids 1 and 3 match the groups added in onCreateContextMenu; group 2 is consumed
            // without any action. Requests for the wallpaper or share action still count as
            // handled when that feature is off.
            switch (item.getGroupId()) {
                //set as wallpaper
                case 1:
                    if (wallpaperEnabled) {
                        requestWritePermissionThenSave();
                    }
                    handled = true;
                    break;
                case 2:
                    handled = true;
                    break;
                //share
                case 3:
                    if (shareEnabled) {
                        // createShareIntent returns null when the photo has no asset path, and in
                        // that case nothing is started.
                        Intent chooserIntent = createShareIntent(photoIndex);
                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

	/**
    * Act as the parent for our photo viewer page adapter and set up the UI
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery129589_activity_title);
        
        //re-set caption visibility when returning from an orientation change
        if (savedInstanceState != null) {
            // Restored before the adapter is created, because getItem hands captionsVisible to
            // every new fragment. A missing key means captions are shown.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsDefault;
        }
        
        imageLoader = ReadingState.getInstance(this);
        
        //Register a BroadcastReceiver to listen for wallpaper changed events
        IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered on every create and unregistered in onDestroy. The two must stay paired,
        // since unregistering a receiver that is not registered throws IllegalArgumentException.
        Gallery129589_Content.this.registerReceiver(Gallery129589_Content.this.wallpaperChangeReceiver, wallpaperChangeFilter);
        
        //Define an adapter and register it
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        
        //resolve our view and attach our adapter
        this.photoPager = findViewById(R.id.pager);
        //set a margin between pages
        this.photoPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        this.photoPager.setAdapter(Gallery129589_Content.this.pagerAdapter);   
        this.photoPager.setOnPageChangeListener(this);

        if (showInitialPosition) {
            //get the intent data to move the page to the selected image. this goes after setting the data on the current adapter
            int requestedPosition = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                requestedPosition = extras.getInt("index_position", -1);
            }
            
            if (requestedPosition != -1) {
                // This must come after setAdapter, because before that the pager has no pages to
                // move to. A missing extra (-1) leaves the pager on page 0, and false skips the
                // scroll animation.
                photoPager.setCurrentItem(requestedPosition, false);
            }
        }
        
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    
    /**
     * Setup actions for context menu requests
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        
        if (wallpaperEnabled) {
            // onContextItemSelected switches on these group ids. The item ids are all 0, so the
            // group is the only distinguishing key.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
   /**
    * Populate the options menu for this activity
    */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        
        //inflate the menu XML resource
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, optionsMenu);

        //remove conditional menu items as needed
        if (optionsMenu != null) {
            // The captions toggle is only offered when captions start out visible.
            if (!captionsDefault) {
                optionsMenu.removeItem(R.id.captions);
            }
            
            if (!wallpaperEnabled) {
                optionsMenu.removeItem(R.id.set_as_wallpaper);
            }
        }
        
        if (shareEnabled) {
            // The share item is added in code rather than from the menu resource. It uses the
            // R.id.share id that onOptionsItemSelected matches.
            MenuItem item = optionsMenu.add(0, R.id.share, 0, R.string.options_menu_share);
            
            if (item != null) {
                //show it as an action
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        
        return super.onCreateOptionsMenu(optionsMenu);
    }

    /**
     * Handle destruction of the activity to remove the receiver registered with the system
     */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; each instance registers once and unregisters
		// once.
		unregisterReceiver(wallpaperChangeReceiver);
	}
	
	/**
	 * Handle selections from the options menu
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.set_as_wallpaper:
            requestWritePermissionThenSave();
            break;
        case R.id.captions:
            //toggle caption visibility
            captionsVisible = !captionsVisible;
            // The current page is updated with notifyFragment true; every other live fragment gets
            // false. Pages whose fragment was destroyed pick up captionsVisible from getItem when
            // they are recreated.
            int photoIndex = this.photoPager.getCurrentItem();
            //update the current (visible) fragment UI
            updateFragmentCaptions(photoIndex, captionsVisible, true);
            //apply the new state to the other retained fragments
            for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                // fragmentRefs holds only weak references. An entry can be missing or already
                // cleared, and both cases read as null here.
                WeakReference<Fragment> refRetrieve = this.pagerAdapter.fragmentRefs.get(i);
                PhotoViewerFragment staleFrag = (PhotoViewerFragment) (refRetrieve != null ? refRetrieve.get() : null);
                if (i != photoIndex) {
                    if (staleFrag != null) {
                        staleFrag.setCaptionVisible(captionsVisible, false);
                    }
                }
            }
            break;
        case R.id.share:
            Intent shareIntent = createShareIntent(this.photoPager.getCurrentItem());
            startActivity(shareIntent);
            break;
        default:
            handled = false;
            break;
        }
        
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Pause
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Handle permission callbacks for permissioning to store external files
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Must match the request code used in requestWritePermissionThenSave.
        case 2:
            // An empty grantResults means the request was interrupted. Only an explicit grant sets
            // the wallpaper, and it uses the page current at callback time, which may differ from
            // the page when the request began.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsWallpaper(photoPager.getCurrentItem());
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }
    
    /**
    * Restore the current state of the viewer after a configuration change
    */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Same key and default as in onCreate. A missing key means captions are visible.
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        
        super.onRestoreInstanceState(bundle);
    }
    
    /**
     * Resume
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
    * Save the current state of the viewer for a configuration change
    */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // The key "CaptionState" must match the reads in onCreate and onRestoreInstanceState.
            bundle.putBoolean("CaptionState", captionsVisible);
        }
    }
    
    /**
     * Start 
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    /**
     * Stop
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Set the layout that defines this activity's content/UI
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    
    /*
     * 
     * 
     * Internal Methods
     * 
     * 
     */

    /**
     * Copy the photo at the given position into the device's pictures directory
     * @param wallpaperPosition photo array offset
     * @param forWallpaper whether the copy is named as a wallpaper
     * @return the file:// URI of the copy, or null if the photo has no asset path
     */
    private Uri saveWallpaperFile(int wallpaperPosition, boolean forWallpaper) {
        Uri copyUri = null;
        Uri assetUri = null;
        File wallpaperFile = null;
        String assetPath = this.getPhotoAssetPath(wallpaperPosition);
        if (assetPath != "") {
            assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                //pull base filename and extension
                String baseName = assetUri.getLastPathSegment();
                String extension = baseName.substring(baseName.lastIndexOf("."));
                
                // With forWallpaper the copy is named "wallpaper" plus the asset's extension, so
                // car.png becomes wallpaper.png, or wallpaper1.png if that name is taken.
                // Otherwise the asset's own base name is kept.
                if (forWallpaper) {
                    if (baseName == null || "".equals(baseName)) {
                        baseName = "wallpaper";
                        extension= ".jpg";
                    } else {
                        extension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = "wallpaper";
                    }
                } else {
                    if (baseName == null || "".equals(baseName)) {
                        baseName = "image";
                        extension= ".jpg";
                    }
                }
                
                File externalSaveLocation = null;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Copies go into a "Muscle Car Wallpapers" folder under the public Pictures
                    // directory. The folder is created on first use.
                    externalSaveLocation = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), File.separator + "Muscle Car Wallpapers");
                } else {
                    externalSaveLocation = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Muscle Car Wallpapers");
                }
                
                if (!externalSaveLocation.exists()) {
                    externalSaveLocation.mkdirs();
                }
                
                String targetFile = externalSaveLocation.getAbsolutePath();
                if (targetFile != null) {
                	//a file:// URI
                    targetFile = uniqueFileUri(targetFile, baseName, extension);
                }
                if (targetFile != null) {
                    // copyUri is assigned before the copy runs. It is returned even if the copy
                    // then throws; the failed copy is then deleted, so no file is at that URI.
                    copyUri = Uri.parse(targetFile);
                    if (copyUri != null) {
                        //(does NOT _have_ to exist)
                        wallpaperFile = new File(copyUri.getPath());
                    }
                }
                
                if (wallpaperFile != null) {
                    try {
                        //copy the bits
                        AssetFileDescriptor afd = this.getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(afd, wallpaperFile);
                        //ask the media scanner to add our saved file
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyUri);
                        // The scan request lets the media store and gallery apps index the new
                        // file. It completes asynchronously, so the file may not be queryable
                        // right away.
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        wallpaperFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        
        return copyUri;
    }
    
    /**
     * Build a file:// URI for a file name that does not yet exist in the given directory
     * by appending an increasing number to the base name
     */
    private static String uniqueFileUri(String proposedPath, String baseName, String extension) {
        String fileName = baseName + extension;
        File writeFile = new File(proposedPath, fileName);
        int mediaIndex = 0;
        while (writeFile.exists()) {
            mediaIndex++;
            fileName = baseName + mediaIndex + extension;
            writeFile = new File(proposedPath, fileName);
        }
        
        return "file://" + proposedPath + File.separator + fileName;
        
    }

    /**
     * Saves and sets the current photo as wallpaper, asking for WRITE_EXTERNAL_STORAGE first when
     * it is not held. If the permission is already granted, the set happens at once. Otherwise a
     * rationale dialog or a direct request is shown, and the outcome arrives in
     * onRequestPermissionsResult with request code 2.
     */
    private void requestWritePermissionThenSave() {
        //remember the request code for the dialog's callback
        permissionRequestCode = 2;
        //we need to make sure permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the permission request. The other button
                        // dismisses the dialog and nothing further happens.
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery129589_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            break;

                        default:
                            break;
                        }
                    }
                };
                
                //attach the button-click handler in our request dialog
                Dialog permissionDialog = new android.support.v7.app.AlertDialog.Builder(this)
                                                        .setMessage(dialogMessage)
                                                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                                                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                                        .create();
                //..and put it up
                permissionDialog.show();
                
                //wait for callback from the user
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2); 
                //wait for callback from the user
            }
        } else {
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }
    
    /**
     * Apply caption visibility to the fragment of the given page, if the page is in range
     */
    private void updateFragmentCaptions(int photoIndex, boolean isVisible, boolean notifyFragment) {
        // The range check lets callers pass i+1 past the last page, or -1. instantiateItem returns
        // the fragment the manager already holds for that page or creates one, so this can build a
        // fragment for an off-screen page.
        if (photoIndex >= 0 && photoIndex < this.pagerAdapter.getCount()) {
            PhotoViewerFragment staleFrag = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.photoPager, photoIndex);
            if (staleFrag != null) {
                staleFrag.setCaptionVisible(isVisible, notifyFragment);
            }
        }
    }
    
    /**
    * Copy a streaming asset file to a writable file
    * 
    * @param asset
    * @param writeFile
    * @throws IOException
    */
   private static void copyAssetToFile(AssetFileDescriptor asset, File writeFile) throws IOException {
       
       BufferedInputStream bis = null;
       BufferedOutputStream bos = null;

       try {
           // At most 8192 bytes are written per pass, so a 20,000-byte asset needs at least three
           // writes (8192 + 8192 + 3616).
           byte bytes[] = new byte[8192];
           bis = new BufferedInputStream(asset.createInputStream());
           bos = new BufferedOutputStream(new FileOutputStream(writeFile));
           int b = -1;
           
           while ((b = bis.read(bytes)) != -1) {
               bos.write(bytes, 0, b); 
           }

       } catch (IOException e) {
           e.printStackTrace();
           // Rethrown after logging so the caller's catch sees the failure.
           throw e;
       } finally {
           // Both streams are closed whether or not the copy succeeded. A failure while closing is
           // also rethrown.
           try {
               if (bis != null) {
                   bis.close();
               }
               if (bos != null) {
                   bos.close();
               }
           } catch (IOException io) {
               io.printStackTrace();
               throw io;
           }
       }
   }
    
    /**
    * Build a share chooser for the photo at the given position, or null if there is nothing to share
    */
    private Intent createShareIntent(int wallpaperPosition) {
        Intent chooserIntent = null;
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The type is always image/jpeg, whatever the asset's extension.
                shareIntent.setType("image/jpeg");
            }
            
            String assetPath = this.getPhotoAssetPath(wallpaperPosition);
            if (assetPath != "") {
                if (shareIntent != null) {
                    // Assets have no file path that other apps can open, so the photo is shared
                    // through the FileAssetProvider authority with the asset path appended.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dorvevik.car.wallpapers.provider.FileAssetProvider/" + assetPath));
                }
            } else {
                //return null so the caller does nothing
                shareIntent = null;
            }

            if (shareIntent != null) {
                chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return chooserIntent;
    }
    
    /**
     * Get the asset path to a photo, relative to the asset root
     * @param wallpaperPosition valid photo array offset
     * @return a valid asset path; otherwise an empty string
     */
    private String getPhotoAssetPath(int wallpaperPosition) {
        String assetPath = "";
        String[] filePaths = getResources().getStringArray(R.array.Gallery129589_photo_files);
        // Positions outside the array give the empty path, which callers test for. An entry
        // "a.jpg" becomes "Gallery129589/gallery_749434_693820_129589/a.jpg".
        if (wallpaperPosition >= 0 && wallpaperPosition < filePaths.length && filePaths[wallpaperPosition] != "") {
            assetPath = "Gallery129589/gallery_749434_693820_129589/" + filePaths[wallpaperPosition];
        }
        return assetPath;
    }
    
    /**
     * Prepares a wallpaper file and launches a system chooser to set it, or sets the
     * wallpaper directly on older devices
     * 
     * @param photoIndex
     */
    private void setAsWallpaper(int photoIndex) {
        if (wallpaperEnabled) {
            //use the chooser on newer devices or where the helper supports it; otherwise set the wallpaper directly
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || ExternalAppHelper.isExternalAppRequired()) { 
                if (wallpaperEnabled) {
                    
                    //wallpaper path
                    String assetPath = getPhotoAssetPath(photoIndex);
                    // The asset is copied to shared storage so the media store can hand out a
                    // content URI. The ACTION_ATTACH_DATA handlers then receive that URI with read
                    // and write grants.
                    if (assetPath != "") {
                        
                        //copy the asset to the pictures directory so the media store can reference it
                        Uri path = saveWallpaperFile(photoIndex, wallpaperEnabled);
                        File mediaFile = new File(path.getPath());
                        String filePath = mediaFile.getAbsolutePath();
                        Uri uri = null;
                        Cursor c = this.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.MediaColumns._ID },
                                MediaStore.MediaColumns.DATA + "=? ",
                                new String[] {filePath}, null);
                        // Reuse the media store row if this path is already indexed. Otherwise a
                        // row is inserted, because the scan broadcast sent by saveWallpaperFile
                        // runs asynchronously and may not have finished. The insert only happens
                        // when the copied file exists, so a null uri skips the chooser entirely.
                        if (c != null && c.moveToFirst()) {
                            int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (mediaFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, filePath);
                            uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (c != null) {
                            c.close();
                        }

                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            
                            //it's an -activity- chooser
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Analytics.trackEvent("Photo", "Set picture as", assetPath);
                            Analytics.trackEvent("Photo", "Set picture as");
                            try {//try to show the system chooser; fall back if no activity handles it
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // When no activity accepts the chooser intent, the helper's prompt
                                // is shown if it can be. Otherwise the wallpaper is set directly
                                // from the asset stream.
                                if (ExternalAppHelper.shouldShowMissingAppDialog()) {
                                    ExternalAppHelper.showMissingAppDialog(this);
                                } else {
                                    //fall back to setting the wallpaper directly
                                    try {
                                        if (assetPath != "") {
                                            try {
                                                // Set before setStream so that the
                                                // ACTION_WALLPAPER_CHANGED broadcast that follows
                                                // shows the success toast. It is cleared on
                                                // IOException, so a later change made by another app
                                                // shows nothing.
                                                wallpaperSetPending = true;

                                                InputStream inputStream = this.getResources().getAssets().open(assetPath);

                                                //stream off to the system wallpaper mechanism to set it
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                try {
                                                    wallpaperManager.setStream(inputStream);
                                                } finally {
                                                    inputStream.close();
                                                }
                                                Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            } catch (IOException e1) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                        //ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //wallpaper path
                String assetPath = getPhotoAssetPath(photoIndex);
                // Only reached below Gingerbread when ExternalAppHelper.isExternalAppRequired() is false.
                // Here the asset is streamed straight to WallpaperManager and no file is copied.
                if (assetPath != "") {
                    try {
                        wallpaperSetPending = true;//set right before we actually kick off a set operation

                        InputStream inputStream = this.getResources().getAssets().open(assetPath);

                        //stream off to the system wallpaper mechanism to set it
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");

                    } catch (IOException e) {
                        wallpaperSetPending = false; //reset on an error

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    /**
     * Adapter that supplies a photo viewer fragment for each photo and keeps weak references to them
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        //weak references to the instantiated fragments, by position
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
        
        public PhotoPagerAdapter(FragmentManager fragManager) {
            super(fragManager);
        }
        
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the weak reference of a destroyed page so later caption updates skip it.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> refRetrieve = this.fragmentRefs.get(position);
            if (refRetrieve != null) {
                refRetrieve.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count is read from the resource array on every call, so it always follows
            // R.array.Gallery129589_photo_files.
            return getResources().getStringArray(R.array.Gallery129589_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index) {
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery129589_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery129589_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery129589_photo_captions);
                
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // index is within photoFiles. The titles and captions arrays must be at least
                    // as long, or this throws ArrayIndexOutOfBoundsException. New fragments start
                    // with the current captionsVisible.
                    return PhotoViewerFragment.newInstance("Gallery129589/gallery_749434_693820_129589/"  + photoFiles[index], photoTitles[index], photoCaptions[index], Gallery129589_Content.this.captionsVisible, imageLoader);
                }
            }
            return null;
        }
        
        /**
         * When a page is instantiated, replace any previous weak reference for its position with one to the new item
         */
        @Override
        public final Object instantiateItem (ViewGroup container, int position) {
            // Also covers fragments the manager restores from saved state, which never pass
            // through getItem. Only weak references are kept, so the map never keeps a fragment
            // alive.
            Object instantiatedItem = super.instantiateItem(container, position);
            if (instantiatedItem != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) instantiatedItem;
                WeakReference<Fragment> refRetrieve = this.fragmentRefs.get(position);
                if (refRetrieve != null) {
                    refRetrieve.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }
            
            return instantiatedItem;
        }
        
    }
    
}
