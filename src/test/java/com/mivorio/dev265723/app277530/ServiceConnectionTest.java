package com.mivorio.dev265723.app277530;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Before;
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
 * What a screen's service connection does when it binds to a service that plays another screen's
 * station: it keeps its own list and leaves the service's alone.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ServiceConnectionTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{"Radio38094"}, {"Radio38096"}, {"Radio38097"}, {"Radio38098"}, {"Radio38099"}, {"Radio38100"}, {"Radio38102"}, {"Radio38103"}, {"Radio38104"}, {"Radio38105"}, {"Radio38106"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;

    public ServiceConnectionTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        host = new ScreenHost(app);
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends SherlockListActivity> open(String name) throws Exception
    {
        ActivityController<? extends SherlockListActivity> controller = Robolectric.buildActivity(
            (Class<? extends SherlockListActivity>) Class.forName(app.getPackageName() + "." + name)).setup().visible();
        host.settle();
        return controller;
    }

    private void play(SherlockListActivity activity, int position) throws Exception
    {
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        host.settle();
    }

    private static View icon(SherlockListActivity activity, int position)
    {
        ListView list = activity.getListView();
        return list.getAdapter().getView(position, null, list).findViewById(android.R.id.icon);
    }

    @Test
    public void anotherScreensStationPlayingLeavesBothListsAsTheyAre() throws Exception
    {
        ActivityController<? extends SherlockListActivity> controller = open(screen);
        controller.pause().stop();
        play(open("Radio38093").get(), 0);
        Playlist playing = host.service().getPlaylist();

        controller.restart();
        host.settle();
        SherlockListActivity activity = controller.get();
        assertEquals(playing, host.service().getPlaylist());
        assertEquals(PlaybackState.Playing, host.service().getState());
        String[] titles = app.getResources().getStringArray(
            app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
        ListView list = activity.getListView();
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(View.INVISIBLE, icon(activity, i).getVisibility());
        }
    }
}
