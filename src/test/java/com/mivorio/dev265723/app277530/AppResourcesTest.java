/*
 * Robolectric tests that check the app's layouts and string arrays agree with the code that reads
 * them: the controls layout, the navigation arrays and ActivityHelper's title lookup, and the
 * per-screen station arrays with their asset files.
 */
package com.mivorio.dev265723.app277530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void controlsPanelInflatesWithItsOwnViews()
    {
        // Inflated without a parent, so the root view itself is the SlidingPanel being checked.
        View controls = LayoutInflater.from(app).inflate(R.layout.radio_controls, null);

        assertTrue(controls instanceof SlidingPanel);
        assertEquals(R.id.background_frosting, controls.getId());
        TextView title = (TextView) controls.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        // The title must hold focus straight after inflation, with no user interaction.
        assertTrue(title.isFocused());
        assertEquals(View.GONE, controls.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void navigationTitlesFollowTheScreenClassesWithTheLauncherFirst()
    {
        Resources res = app.getResources();
        String[] classes = res.getStringArray(R.array.activity_classes);

        assertEquals(classes.length, res.getStringArray(R.array.activity_titles).length);
        assertEquals(app.getString(R.string.activity_launcher_name), classes[0]);
        assertEquals(res.getStringArray(R.array.activity_titles)[11], ActivityHelper.getActivityTitle(app, 11));
        // Indices below 0 or at the array length give "" instead of throwing.
        assertEquals("", ActivityHelper.getActivityTitle(app, -1));
        assertEquals("", ActivityHelper.getActivityTitle(app, classes.length));
    }

    @Test
    public void everyScreenHasParallelStationArraysWithKnownTypesAndShippedAssets() throws Exception
    {
        Resources res = app.getResources();
        List<String> tokens = Arrays.asList("stream", "file", "asset", "playlist");

        for (String screen : res.getStringArray(R.array.activity_classes))
        {
            // Array names are built from each screen entry, e.g. screen "x" reads x_track_files; a
            // missing array gives identifier 0, and getStringArray then throws, failing the test.
            String[] files = res.getStringArray(res.getIdentifier(screen + "_track_files", "array", app.getPackageName()));
            String[] types = res.getStringArray(res.getIdentifier(screen + "_track_types", "array", app.getPackageName()));

            assertTrue(screen, files.length > 0);
            assertEquals(screen, files.length, types.length);
            assertEquals(screen, files.length, res.getStringArray(res.getIdentifier(screen + "_track_titles", "array", app.getPackageName())).length);
            assertEquals(screen, files.length, res.getStringArray(res.getIdentifier(screen + "_track_descriptions", "array", app.getPackageName())).length);

            for (int i = 0; i < types.length; i++)
            {
                // Exact lowercase tokens only, stricter than SourceType.fromToken, which trims and
                // ignores case.
                assertTrue(screen + " " + types[i], tokens.contains(types[i]));

                if (types[i].equals("asset"))
                {
                    // Asset tracks live under a folder named after the screen; a missing file
                    // throws from open.
                    InputStream in = app.getAssets().open(screen + "/" + files[i]);
                    // A first byte of at least 0 proves the asset is not empty.
                    assertTrue(in.read() >= 0);
                    in.close();
                }
            }
        }
    }
}
