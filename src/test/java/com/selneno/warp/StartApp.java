/*
 * Starts the app's launcher activity under Robolectric and writes to standard output which
 * activity and fragment it shows, the URL its web view loaded, and the titles of its visible menu
 * items. It then draws the window into a PNG file under target.
 */
package com.selneno.warp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Starts the app as Android would and prints what its screen holds; not part of the test run:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The launch intent is resolved from the package's manifest. The activity started is
        // therefore whichever one the manifest marks as launcher, not a class named in this code.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException when the launcher class is not an Activity, so the
        // run ends before anything is printed.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible. Idling the main
        // looper afterwards runs work posted during start-up before the content frame is
        // inspected.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idleMainLooper();

        // When nothing sits in content_frame, shown is null and the next print throws
        // NullPointerException.
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("Activity : " + activity.getClass().getName());
        System.out.println("Fragment : " + shown.getClass().getSimpleName() + " (tag " + shown.getTag() + ")");
        if (shown.getView() instanceof WebView)
            System.out.println("Web view URL : " + shadowOf((WebView) shown.getView()).getLastLoadedUrl());

        // The menu is built here and filled by the activity's own callbacks, create first and then
        // prepare. This way an item hidden in prepare is skipped. Titles are joined with ", " only
        // between visible items, so visible A, hidden B and visible C print "A, C".
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                titles.append(titles.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        System.out.println("Menu : " + titles);

        View window = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException when the laid-out decor view has zero width
        // or height.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(picture));
        // The path is resolved against the working directory. If the target folder is missing, the
        // stream cannot be opened and the run fails with FileNotFoundException.
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture : " + png);
    }
}
