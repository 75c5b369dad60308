package com.mivorio.dev265723.app277530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * Rules of the service connections and track-info listeners of Radio38098, Radio38099, Radio38105
 * and Radio38106: a screen that binds to a paused service of its list blinks the clock, and a
 * closed info dialog no longer forces a fresh playlist on recreation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PausedAndInfoRulesTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{"Radio38098"}, {"Radio38099"}, {"Radio38105"}, {"Radio38106"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<? extends SherlockListActivity> controller;

    public PausedAndInfoRulesTest(String screen)
    {
        this.screen = screen;
    }

    @SuppressWarnings("unchecked")
    private SherlockListActivity open() throws Exception
    {
        host = new ScreenHost(app);
        controller = Robolectric.buildActivity((Class<? extends SherlockListActivity>) Class.forName(app.getPackageName() + "." + screen)).setup().visible();
        host.settle();
        return controller.get();
    }

    private SherlockListActivity recreate()
    {
        controller.recreate();
        return controller.get();
    }

    @Test
    public void bindingToThePausedServiceOfItsListBlinksTheClock() throws Exception
    {
        SherlockListActivity activity = open();
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(PlaybackState.Paused, host.service().getState());

        activity = recreate();
        host.settle();
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 6; i++)
        {
            host.pass(300);
            seen[activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? 0 : 1] = true;
        }
        assertTrue("the clock blinks", seen[0] && seen[1]);
    }

    /** The max age of the LOAD that recreation sends (after the SAVE of the screen it replaces). */
    private long maxAgeOfLoad() throws Exception
    {
        while (!host.peek().getAction().endsWith("action.LOAD"))
        {
            host.step();
        }
        return host.peek().getLongExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", -1);
    }

    @Test
    public void aClosedInfoDialogLetsRecreationLoadTheSavedPlaylist() throws Exception
    {
        assumeTrue(Arrays.asList(app.getResources().getStringArray(
            app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()))).contains("playlist"));
        SherlockListActivity activity = open();
        ListView list = activity.getListView();
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        // While it shows, recreation reloads with no age allowed; once it is closed, with a day.
        recreate();
        assertEquals(0L, maxAgeOfLoad());
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        recreate();
        assertEquals(24L * 60 * 60 * 1000, maxAgeOfLoad());
    }
}
