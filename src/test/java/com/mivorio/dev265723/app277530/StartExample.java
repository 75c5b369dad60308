/*
 * The launcher class is read from the package manager's launch intent, not named in the code, so
 * the example follows whichever screen the manifest marks as launcher; ScreenHost lets posted work
 * and playback time pass between steps.
 */
package com.mivorio.dev265723.app277530;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (not part of the test suite): starts the station stand-in and the app's
 * launcher screen under Robolectric, plays the first station, prints what the screen shows and
 * writes a picture of it to target/Radio38093.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowManagedDialogs.class)
public class StartExample
{
    @Test
    public void startTheLauncherAndPlay() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ScreenHost host = new ScreenHost(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start and resume; visible attaches the window, so the decor view has
        // a size to draw later.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        host.settle();

        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Clicks the first laid-out row at position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        // Five seconds of playback, so that the time view shows a running position.
        host.pass(5000);

        System.out.println(launcher.getSimpleName() + " lists:");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // The cast expects the adapter's items to be AudioItem.
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + item.getTitle() + " - " + item.getDescription() + " (" + item.getUri() + ")");
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
            + " " + ((TextView) screen.findViewById(R.id.time_current)).getText());

        View window = screen.getWindow().getDecorView();
        // With the configured w360dp-h640dp at xhdpi (2 pixels per dp), a full-screen decor view
        // is 720 by 1280 pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory; FileOutputStream throws
        // FileNotFoundException when the target folder does not exist.
        String file = "target/" + launcher.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
    }
}
