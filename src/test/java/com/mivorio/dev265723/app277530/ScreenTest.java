package com.mivorio.dev265723.app277530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import station.StationServer;

/**
 * The jobs of each station screen, started as the app starts it, with the host's part played by
 * ScreenHost and the station stand-in answering on localhost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ScreenTest
{
    /**
     * The "{0}" pattern labels each run with its screen's class name, so a failure reads as, for
     * example, "[Radio38096]".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each row is one constructor argument: a simple class name that open() resolves against
        // the app's package, so a screen runs here only if it has a row.
        return Arrays.asList(new Object[][] {{"Radio38093"}, {"Radio38094"}, {"Radio38096"}, {"Radio38097"}, {"Radio38098"}, {"Radio38099"}, {"Radio38100"}, {"Radio38102"}, {"Radio38103"}, {"Radio38104"}, {"Radio38105"}, {"Radio38106"}});
    }

    /**
     * Also the prefix of the screen's resource arrays, as in "<screen>_track_titles".
     */
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast states in arrival order; the test instance is new for each test, so the list
     * starts empty each time.
     */
    private final List<String> states = new ArrayList<String>();
    /**
     * Built anew in every setUp, so each test gets its own service controller and its own map of
     * created manager services.
     */
    private ScreenHost host;
    private ActivityController<? extends SherlockListActivity> controller;
    /**
     * Reassigned after each recreation, because the controller then holds a new activity instance.
     */
    private SherlockListActivity activity;

    public ScreenTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        host = new ScreenHost(app);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Records null if a broadcast lacks the state extra, which would then fail the
                // order checks.
                states.add(intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE"));
            }
        }, new IntentFilter("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED"));
    }

    @SuppressWarnings("unchecked")
    private void open() throws Exception
    {
        // setup() takes the activity through creation and resume, and visible() attaches its
        // window so views get sizes, screen positions and a true isShown.
        controller = Robolectric.buildActivity((Class<? extends SherlockListActivity>) Class.forName(pkg() + "." + screen)).setup().visible();
        activity = controller.get();
        // Hands on the screen's LOAD and EXPAND intents and runs their results, so callers see a
        // finished list.
        host.settle();
    }

    private String pkg()
    {
        return app.getPackageName();
    }

    private String[] array(String kind)
    {
        Resources res = app.getResources();
        // Resolves the array by name at run time, e.g. screen "Radio38094" with kind "titles"
        // gives Radio38094_track_titles; a missing array gives identifier 0 and getStringArray
        // then throws.
        return res.getStringArray(res.getIdentifier(screen + "_track_" + kind, "array", pkg()));
    }

    private boolean expandable()
    {
        // A screen counts as expandable when any of its track types is "playlist"; only those
        // screens go through the manager's LOAD and EXPAND.
        return Arrays.asList(array("types")).contains("playlist");
    }

    private int index()
    {
        // The screen's place in activity_classes, which the tests compare with the action bar's
        // navigation index; -1 when absent.
        return Arrays.asList(app.getResources().getStringArray(R.array.activity_classes)).indexOf(screen);
    }

    private ListView list()
    {
        return activity.getListView();
    }

    private View row(int position)
    {
        // Builds a fresh row view from the adapter with no view to reuse, so its texts and icon
        // show the adapter's data at the time of the call.
        return list().getAdapter().getView(position, null, list());
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception
    {
        // Robolectric routes the click through the activity's options item handling, so no menu
        // needs to be open.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void play(int position) throws Exception
    {
        // getChildAt counts laid-out children, so child index and position agree only while the
        // list is scrolled to its top.
        list().performItemClick(list().getChildAt(position), position, position);
        host.settle();
    }

    /** Long press on a row, then the item of the context menu with that title. */
    private void longPress(int position, String item) throws Exception
    {
        // The call returns false when no context menu was made, and the assertion turns that into
        // a failure.
        assertTrue(list().showContextMenuForChild(list().getChildAt(position)));
        // The context menu shows as an AlertDialog whose list holds the item titles as text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
        {
            // The first item whose title matches exactly is clicked.
            if (item.equals(menu.getListView().getAdapter().getItem(i).toString()))
            {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    private Dialog awaitInfoDialog() throws Exception
    {
        // Polls because the lookup finishes on a background thread; a showing dialog counts only
        // once it holds title_text, which the progress dialog shown before it lacks.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert which fields the screen chose to show.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Whether the refresh item of the action bar shows the progress spinner in its place. */
    private boolean spinning()
    {
        View refresh = activity.getWindow().getDecorView().findViewById(R.id.refresh);
        // While refreshing, the item's view is a group whose first child is a ProgressBar; any
        // other view, or none, counts as not spinning.
        return refresh instanceof ViewGroup && ((ViewGroup) refresh).getChildAt(0) instanceof ProgressBar;
    }

    @Test
    public void opensWithItsStationsAboveTheControls() throws Exception
    {
        // Built without open(), because open() settles at once and would hand on LOAD and EXPAND
        // before the test can peek at them.
        controller = Robolectric.buildActivity((Class<? extends SherlockListActivity>) Class.forName(pkg() + "." + screen)).setup().visible();
        activity = controller.get();
        if (expandable())
        {
            // LOAD finds nothing saved, so the screen asks for EXPAND and the refresh item spins.
            assertTrue(host.peek().getAction().endsWith("PlaylistManager.action.LOAD"));
            // Hands LOAD to its manager and runs the looper, after which EXPAND must be the next
            // pending intent.
            host.step();
            assertTrue(host.peek().getAction().endsWith("PlaylistManager.action.EXPAND"));
            assertTrue(spinning());
        }
        host.settle();
        // The spinner is gone once the expanded list has been delivered and shown.
        assertFalse(spinning());

        String[] titles = array("titles");
        String[] descriptions = array("descriptions");
        assertEquals(titles.length, list().getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(android.R.id.text2)).getText().toString());
        }
        int[] listAt = new int[2];
        int[] controlsAt = new int[2];
        list().getLocationOnScreen(listAt);
        activity.findViewById(R.id.background_frosting).getLocationOnScreen(controlsAt);
        // The controls' top must lie at or below the list's bottom, e.g. a list at y 0 with height
        // 400 needs the controls at y 400 or more.
        assertTrue(controlsAt[1] >= listAt[1] + list().getHeight());
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertEquals(index(), activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    private void assertBlinks() throws Exception
    {
        // Index 0 records a sample with the clock visible, index 1 one with it hidden.
        boolean[] seen = new boolean[2];
        // Six samples 300 ms apart; both states must turn up among them.
        for (int i = 0; i < 6; i++)
        {
            host.pass(300);
            seen[activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? 0 : 1] = true;
        }
        assertTrue("the clock blinks", seen[0] && seen[1]);
    }

    @Test
    public void playsPausesResumesAndStops() throws Exception
    {
        open();
        play(0);
        // Exactly these two states, in this order, with nothing broadcast before them.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(host.service().getNowPlayingText(), text(R.id.track_title));
        assertTrue(text(R.id.track_title).startsWith(array("titles")[0]));
        // The icon marks only the row whose track plays.
        assertEquals(View.VISIBLE, row(0).findViewById(android.R.id.icon).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(android.R.id.icon).getVisibility());
        // Over three seconds of played time, so the clock must have moved past 0:00.
        host.pass(3100);
        assertNotEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, host.service().getState());
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertFalse(activity.findViewById(R.id.pause).isShown());
        assertBlinks();

        String pausedAt = text(R.id.time_current);
        click(R.id.play);
        assertEquals(PlaybackState.Playing, host.service().getState());
        // Resuming continues from the paused position, so the clock reads what it read while
        // paused, and is shown again.
        assertEquals(pausedAt, text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, host.service().getState());
        // Stopping resets the clock and clears the title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevAndNextMoveThroughTheListAndTheModesAreKept() throws Exception
    {
        open();
        // Not playing: only the selection moves.
        click(R.id.next);
        // With nothing playing, next and prev move the list's selection only.
        assertTrue(row(1).isSelected());
        click(R.id.prev);
        assertTrue(row(0).isSelected());
        // No service intent is pending, so the service was not asked to do anything.
        assertNull(host.peek());

        // Playing this list: the service moves.
        play(0);
        // Once this screen's list plays, next and prev change the service's current index and
        // playback keeps going.
        click(R.id.next);
        assertEquals(1, host.service().getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, host.service().getState());
        click(R.id.prev);
        assertEquals(0, host.service().getPlaylist().getCurrentIndex());

        // The modes are stored as enum names in a preferences file named after the AudioActivity
        // class.
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", 0);
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(PlaylistMode.SHUFFLE, host.service().getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating current song.", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.service().getPlaylist().getRepeatMode());
        // The boxes step on from the mode in force: shuffle goes on and off again, repeat all goes off.
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_shuffle_box);
        // The second click of the pair returns shuffle to sequential.
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, host.service().getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, host.service().getPlaylist().getRepeatMode());
    }

    private AudioItem item(int position)
    {
        // The adapter's items are AudioItem objects, which carry type, URI and asset flag.
        return (AudioItem) list().getAdapter().getItem(position);
    }

    /** The first row that plays a live stream. */
    private int liveRow()
    {
        int position = 0;
        // Assumes the list has at least one live stream; with none, the lookup runs past the
        // adapter's end.
        while (!item(position).getTrackType().isLiveStream())
        {
            position++;
        }
        return position;
    }

    @Test
    public void trackInfoShowsTheStatusPageOrTheTagsAndCanBeCancelled() throws Exception
    {
        open();
        for (int position = 0; position < list().getAdapter().getCount(); position++)
        {
            AudioItem item = item(position);
            String title = array("titles")[position];
            // Only a file that is neither a stream nor an asset gets its tags read, so only it is
            // given an album.
            if (!item.getTrackType().isLiveStream() && !item.isAsset())
            {
                // The host's part: Robolectric reads no media, so it is told the file's tags.
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.getUri(), new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            }
            longPress(position, "Track info");
            // The progress dialog shows first, while the lookup runs.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = awaitInfoDialog();
            String shownTitle = shown(info, R.id.title_text);
            assertEquals(array("descriptions")[position], shown(info, R.id.description_text));
            // No artist tag is registered, so the artist field stays hidden for every row.
            assertNull(shown(info, R.id.artist_text));
            // The fourth station is Icecast-style: it has no status page.
            if (item.getTrackType().isLiveStream() && Uri.parse(item.getUri()).getPort() != StationServer.DEFAULT_PORT + 3)
            {
                // A station with a status page shows the title, a blank line and more text, e.g.
                // title "Jazz" gives "Jazz\n\n…" longer than 6 characters.
                assertTrue(shownTitle, shownTitle.startsWith(title + "\n\n") && shownTitle.length() > title.length() + 2);
                assertTrue(shown(info, R.id.shoutcast_text).startsWith("Status: online"));
            }
            else
            {
                assertEquals(title, shownTitle);
                assertNull(shown(info, R.id.shoutcast_text));
                // The album reads "Tones" only for files whose tags were registered above; streams
                // and assets show no album.
                assertEquals(item.getTrackType().isLiveStream() || item.isAsset() ? null : "Tones", shown(info, R.id.album_text));
            }
            // Closing the dialog lets the next long press's dialog become the latest.
            info.cancel();
        }

        // A lookup that is cancelled shows nothing, and a station whose status can't be read
        // shows its title and description only.
        int live = liveRow();
        StationStandIn.stop();
        try
        {
            int port = Uri.parse(item(live).getUri()).getPort();
            // Binds the station's port but never accepts or answers, so the lookup waits until it
            // is cancelled.
            try (ServerSocket silent = new ServerSocket(port, 5, InetAddress.getLoopbackAddress()))
            {
                longPress(live, "Track info");
                Dialog progress = ShadowDialog.getLatestDialog();
                // Cancelled while the lookup still waits on the silent socket.
                progress.cancel();
                host.settle();
                assertFalse(progress.isShowing());
            }
            // Gives the background lookup time to end after the socket closes, so a late result
            // would have reached the looper before the check.
            Thread.sleep(300);
            host.settle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // Nothing listens on the port now, so the status can't be read at all.
            longPress(live, "Track info");
            Dialog info = awaitInfoDialog();
            // The message shows the status text, should any have been read.
            assertEquals(shown(info, R.id.shoutcast_text), array("titles")[live], shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals(array("descriptions")[live], shown(info, R.id.description_text));
        }
        finally
        {
            StationStandIn.ensureStarted();
        }
    }

    @Test
    public void shareSendsWhatIsListenedToWithItsAddress() throws Exception
    {
        open();
        for (int position = 0; position < list().getAdapter().getCount(); position++)
        {
            longPress(position, "Share");
            // Share goes out as a started activity with ACTION_SEND.
            Intent send = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            String text = send.getStringExtra(Intent.EXTRA_TEXT);
            // A screen that names the description among the item's details puts it in brackets;
            // only a live stream's address is shared, a file's is not.
            String listening = "Listening to " + array("titles")[position];
            String details = text.startsWith(listening + " (") ? " (" + array("descriptions")[position] + ")" : "";
            String url = item(position).getTrackType().isLiveStream() ? " " + item(position).getUri() : "";
            assertEquals(listening + details + url, text);
        }
    }

    @Test
    public void optionsMenuStopsRefreshesAndShowsAboutAndHome() throws Exception
    {
        open();
        // The last row, so an index that stays put after refresh is a real check.
        int last = list().getAdapter().getCount() - 1;
        play(last);
        if (expandable())
        {
            // Kept so the playlist after refresh can be compared with it.
            Playlist before = host.service().getPlaylist();
            // Clicked without menu(), which would settle and hand on EXPAND before the peek.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(host.peek().getAction().endsWith("PlaylistManager.action.EXPAND"));
            host.settle();
            assertEquals(array("titles").length, list().getAdapter().getCount());
            // The expanded list is a new one; the service takes it over on the station it plays.
            assertNotEquals(before, host.service().getPlaylist());
            // The service keeps playing the same station, now at this index in the new list.
            assertEquals(last, host.service().getPlaylist().getCurrentIndex());
            assertEquals(PlaybackState.Playing, host.service().getState());
            assertEquals(View.VISIBLE, row(last).findViewById(android.R.id.icon).getVisibility());
        }
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, host.service().getState());

        menu(R.id.goto_current_track);
        // After stop there is no current track to go to.
        assertEquals("No current track available", ShadowToast.getTextOfLatestToast());

        menu(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Radio", shadowOf((AlertDialog) about).getTitle().toString());
        about.dismiss();

        // Cleared so only an activity started by the home item is found.
        shadowOf(app).clearNextStartedActivities();
        menu(android.R.id.home);
        Intent home = shadowOf(app).getNextStartedActivity();
        // The first screen in activity_classes starts nothing on home; any other screen opens
        // Radio38093 with CLEAR_TOP set.
        if (index() == 0)
        {
            assertNull(home);
        }
        else
        {
            assertEquals(pkg() + ".Radio38093", home.getComponent().getClassName());
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void navigationOpensThePickedScreenOnly() throws Exception
    {
        open();
        shadowOf(app).clearNextStartedActivities();
        // Picking the screen's own entry must start no activity.
        activity.getSupportActionBar().setSelectedNavigationItem(index());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Any entry but this screen's own, so a start is expected.
        int other = index() == 0 ? 1 : 0;
        activity.getSupportActionBar().setSelectedNavigationItem(other);
        assertEquals(pkg() + "." + app.getResources().getStringArray(R.array.activity_classes)[other],
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comingBackWhileAnotherScreensStationPlaysLeavesBothListsAsTheyAre() throws Exception
    {
        open();
        // Leaving the screen, as when another screen is opened over it.
        controller.pause().stop();
        host.settle();
        // The other screen is always a different class from the one under test.
        String other = index() == 0 ? "Radio38094" : "Radio38093";
        ListView otherList = Robolectric.buildActivity(Class.forName(pkg() + "." + other).asSubclass(SherlockListActivity.class))
            .setup().visible().get().getListView();
        host.settle();
        // Its first row starts playing the other screen's list.
        otherList.performItemClick(otherList.getChildAt(0), 0, 0);
        host.settle();
        Playlist playing = host.service().getPlaylist();

        // Coming back to the first screen.
        controller.restart();
        host.settle();
        // The service still plays the other screen's list, and this screen doesn't take it over.
        assertEquals(playing, host.service().getPlaylist());
        assertEquals(PlaybackState.Playing, host.service().getState());
        String[] titles = array("titles");
        assertEquals(titles.length, list().getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
            // No row is marked, since none of this screen's tracks plays.
            assertEquals(View.INVISIBLE, row(i).findViewById(android.R.id.icon).getVisibility());
        }
    }

    private void recreate() throws Exception
    {
        // Recreation builds a new activity instance, as a rotation would.
        controller.recreate();
        activity = controller.get();
        host.settle();
    }

    /** Recreates the screen; a list that loads through its manager asks for a playlist no older than this. */
    private long recreateLoadingMaxAge() throws Exception
    {
        controller.recreate();
        activity = controller.get();
        // Stays -1 for screens that load without their manager.
        long maxAge = -1;
        if (expandable())
        {
            // Passes over earlier intents until LOAD is next.
            while (!host.peek().getAction().endsWith("action.LOAD"))
            {
                host.step();
            }
            // Read before settle, which hands LOAD on and removes it from the queue.
            maxAge = host.peek().getLongExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", -1);
        }
        host.settle();
        return maxAge;
    }

    @Test
    public void recreationKeepsTheTrackInfo() throws Exception
    {
        open();
        // The new screen adopts the list the service has paused: the row stays marked, the clock blinks.
        play(1);
        click(R.id.pause);
        recreate();
        assertEquals(PlaybackState.Paused, host.service().getState());
        assertEquals(View.VISIBLE, row(1).findViewById(android.R.id.icon).getVisibility());
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertBlinks();

        // While the info dialog shows, the list is loaded afresh; once it is closed, a day's is taken.
        longPress(0, "Track info");
        String title = shown(awaitInfoDialog(), R.id.title_text);
        // While the info dialog shows, the list is asked for with max age 0, that is fresh.
        assertEquals(expandable() ? 0L : -1L, recreateLoadingMaxAge());
        assertEquals(title, shown(awaitInfoDialog(), R.id.title_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // 24 × 60 × 60 × 1000 is 86,400,000 ms, one day.
        assertEquals(expandable() ? 24L * 60 * 60 * 1000 : -1L, recreateLoadingMaxAge());

        // A lookup that was still loading starts again.
        longPress(1, "Track info");
        // Recreated while the lookup is still loading.
        recreate();
        assertTrue(shown(awaitInfoDialog(), R.id.title_text).startsWith(array("titles")[1]));
    }

    @Test
    public void leavingSavesAndUnbindsAndComingBackReloads() throws Exception
    {
        open();
        play(0);
        controller.pause().stop();
        host.settle();
        // Only screens that load through the manager save their list to a file.
        assertEquals(expandable(), app.getFileStreamPath(screen + "_playlist.json").exists());
        // An unbound connection shows that the screen unbound from the service as it stopped.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
        {
            // No remaining receiver's class name contains the screen's name, so the screen's own
            // receivers were unregistered.
            assertFalse(wrapper.getBroadcastReceiver().getClass().getName().contains(screen));
        }

        controller.restart();
        if (expandable())
        {
            // Coming back, an expandable screen reloads its saved list through LOAD.
            assertTrue(host.peek().getAction().endsWith("PlaylistManager.action.LOAD"));
        }
        host.settle();
        assertEquals(array("titles").length, list().getAdapter().getCount());
        // Playback went on while the screen was away.
        assertEquals(PlaybackState.Playing, host.service().getState());
    }
}
