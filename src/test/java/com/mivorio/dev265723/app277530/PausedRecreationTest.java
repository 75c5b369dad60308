package com.mivorio.dev265723.app277530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.util.Arrays;
import java.util.Collection;

/**
 * The rule the service connections of Radio38103 and Radio38104 add: a screen that binds to the
 * service while it is paused on this screen's list takes over the service's list (its current
 * station and state) and blinks the clock.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PausedRecreationTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{"Radio38103"}, {"Radio38104"}});
    }

    private final String screen;

    public PausedRecreationTest(String screen)
    {
        this.screen = screen;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recreatedWhilePausedMarksTheStationAndBlinks() throws Exception
    {
        ScreenHost host = new ScreenHost(RuntimeEnvironment.getApplication());
        ActivityController<? extends SherlockListActivity> controller = Robolectric.buildActivity(
            (Class<? extends SherlockListActivity>) Class.forName(getClass().getPackage().getName() + "." + screen)).setup().visible();
        host.settle();
        ListView list = controller.get().getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.settle();
        controller.get().findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(PlaybackState.Paused, host.service().getState());

        controller.recreate();
        host.settle();
        SherlockListActivity activity = controller.get();
        list = activity.getListView();
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(row.isSelected());
        assertEquals(View.VISIBLE, row.findViewById(android.R.id.icon).getVisibility());
        assertTrue(activity.findViewById(R.id.play).isShown());
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 6; i++)
        {
            host.pass(300);
            seen[activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? 0 : 1] = true;
        }
        assertTrue("the clock blinks", seen[0] && seen[1]);
    }
}
