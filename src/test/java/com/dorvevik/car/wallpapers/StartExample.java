/*
 * Drives each launcher screen the way a user would and reports what it shows, relying on Screens
 * for looper idling and view lookups. Each activity is built from the package manager's answer,
 * idled, printed, pictured, and then one of its thumbnails is tapped. The intent that tap records
 * becomes the next activity, so the viewer is reached along the same path the grid uses.
 */
package com.dorvevik.car.wallpapers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric: every screen that the manifest marks
 * MAIN/LAUNCHER, found through the package manager. Prints what each shows, writes a picture of
 * it to target/, then taps a thumbnail and opens the viewer that the tap starts.
 * Not part of the test run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app, so queryIntentActivities returns only the
        // manifest's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            // Copying launcher keeps its action, category and package, and setClassName makes it
            // explicit, so each screen receives the intent a launcher would send.
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName,
                    info.activityInfo.name);
            // setup carries the activity through create, start and resume so its views exist;
            // asSubclass throws ClassCastException if the manifest entry is not an Activity.
            Activity grid = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Idling first lets thumbnail loads on other threads post their drawables, otherwise
            // the shown count can lag the bound count.
            Screens.idle();
            RecyclerView recycler = grid.findViewById(R.id.recycler);
            System.out.println(info.activityInfo.name + ": title \"" + grid.getTitle() + "\", "
                    + recycler.getAdapter().getItemCount() + " thumbnails bound, "
                    + Screens.shownThumbnails(recycler) + " shown, banner in contentAdLayout: "
                    + Screens.holdsBanner(grid.findViewById(R.id.contentAdLayout)));
            picture(grid, grid.getLocalClassName());

            // Requires at least two laid-out children; getChildAt(1) returns null otherwise and
            // the click throws NullPointerException.
            recycler.getChildAt(1).performClick();
            // The shadow records started intents instead of launching them; this takes the oldest
            // one, or null if the tap started nothing.
            Intent started = shadowOf(grid).getNextStartedActivity();
            // Prints -1 when the tap sent no index_position extra.
            System.out.println("  tap on thumbnail 1 starts " + started.getComponent().getClassName()
                    + " at index_position " + started.getIntExtra("index_position", -1));
            // The viewer is built from the captured intent so it receives the same extras the grid
            // put in it.
            Activity viewer = Robolectric.buildActivity(Class.forName(
                    started.getComponent().getClassName()).asSubclass(Activity.class), started)
                    .setup().get();
            Screens.idle();
            PhotoViewPager pager = viewer.findViewById(R.id.pager);
            TextView title = Screens.currentPage(pager).findViewById(R.id.title);
            System.out.println("  the viewer shows page " + pager.getCurrentItem() + ": "
                    + title.getText());
            picture(viewer, viewer.getLocalClassName());
        }
    }

    private static void picture(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist or
        // FileNotFoundException is thrown; the stream is closed even if compress fails.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: target/" + name + ".png");
    }
}
