package com.dorvevik.car.wallpapers;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base class of the app's screens. onCreate applies the detail style to detail screens, lets the
 * subclass set its content view and sets up the action bar; onResume reports the screen view to
 * analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackEvent(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    /**
     * Shows the given string resource as the screen's title.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Whether the action bar is shown.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The style applied over the theme of a detail screen.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the action bar offers navigation up to the parent screen.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * The class names of the screens that can be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Tells whether an activity runs under a theme whose resource name holds a given word.
     */
    public static class ThemeChecker {

        /**
         * @return whether the activity's theme (or the application's, when the activity names
         *   none) has the word in its resource name, ignoring case
         */
        public boolean matchesTheme(Activity activity, String word) {
            try {
                ActivityInfo info = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0);
                int themeResId = info.getThemeResource();
                return themeResId != 0 && activity.getResources().getResourceEntryName(themeResId)
                        .toLowerCase().contains(word.toLowerCase());
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
