/*
 * These tests run the same jobs against each of twelve screen-specific playlist manager services,
 * found by reflection from the screen name. intent() builds action intents from a per-screen
 * prefix, while extras share one prefix for all screens. send() delivers an intent through a
 * single ServiceController created on first use and reused, so a cancel stays in force for later
 * intents. awaitBroadcast() polls a list filled by a registered receiver and consumes one reply
 * per call, oldest first, checking its action. A StationStandIn serves the network side; one test
 * stops it and restarts it in a finally block.
 */
package com.mivorio.dev265723.app277530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the 12 playlist managers, each started with the intents its screen sends; the test
 * plays the host and hands each intent to the service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys carry no screen name, unlike actions and broadcasts, so one prefix serves every
     * manager.
     */
    static final String EXTRA = "com.mivorio.dev265723.app277530.PlaylistManager.extra.";

    /**
     * "{0}" names each run after its screen string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String n : new String[] {"38093", "38094", "38096", "38097", "38098", "38099", "38100", "38102", "38103", "38104", "38105", "38106"})
        {
            screens.add(new Object[] {"Radio" + n});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and drained by awaitBroadcast, one reply per call.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Built lazily by send(). The cancel test calls it directly only after an earlier send has
     * built it.
     */
    private ServiceController<? extends Service> manager;

    public PlaylistManagerTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        StationStandIn.ensureStarted();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(prefix() + "broadcast." + broadcast);
        }
        // An intent only matches a filter that holds all its categories, so the default category
        // is listed as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandResolvesPlaylistEntriesSavesAndLoadsBack() throws Exception
    {
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "PLAYLIST", skeleton());
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "FILENAME", file());
        // With saving after expansion on, PLAYLIST_SAVED follows PLAYLIST_EXPANDED, and the test
        // awaits both in that order.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        Playlist expanded = (Playlist) send(expand, "PLAYLIST_EXPANDED").getParcelableExtra(EXTRA + "PLAYLIST");
        String[] files = app.getResources().getStringArray(array("files"));
        String[] types = app.getResources().getStringArray(array("types"));
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++)
        {
            AudioItem item = expanded.getItem(i);
            if (types[i].equals("playlist"))
            {
                // the stand-in's playlist file lists the stream of the same station
                assertEquals(SourceType.STREAM, item.getTrackType());
                assertEquals(files[i].substring(0, files[i].lastIndexOf('/')) + "/stream", item.getUri());
            }
            else
            {
                assertEquals(files[i], item.getUri());
            }
        }
        // The id is the name the skeleton was built with, and the folder is the screen name.
        assertEquals(screen + "/radio_playlist_277530_265723_" + screen.substring(5), expanded.getId());
        assertEquals(screen, expanded.getFolder());
        awaitBroadcast("PLAYLIST_SAVED");

        // A max age of one day (86400000 ms) is well beyond the file's age, so the saved file
        // loads.
        Playlist loaded = load(86400000L);
        assertEquals(expanded.getId(), loaded.getId());
        for (int i = 0; i < expanded.size(); i++)
        {
            assertEquals(expanded.getItem(i), loaded.getItem(i));
        }

        // SAVE, as onStop sends it, keeps the listener's modes and current track.
        loaded.setCurrentIndex(loaded.size() - 1);
        loaded.setRepeatMode(RepeatMode.ALL_TRACKS);
        loaded.setPlaylistMode(PlaylistMode.SHUFFLE);
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "PLAYLIST", loaded);
        save.putExtra(EXTRA + "FILENAME", file());
        send(save, "PLAYLIST_SAVED");
        // Reloading after SAVE shows that the last index, ALL_TRACKS and SHUFFLE were written and
        // read back.
        Playlist reloaded = load(86400000L);
        assertEquals(loaded.size() - 1, reloaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, reloaded.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, reloaded.getPlaylistMode());
    }

    @Test
    public void expandReportsUnreachablePlaylistsAndStopsWhenCancelled() throws Exception
    {
        // Radio38094's list holds a playlist entry on the stand-in's first port.
        String[] kinds = {"files", "titles", "descriptions", "types"};
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "PLAYLIST", skeleton());
        for (int i = 0; i < kinds.length; i++)
        {
            // Every screen's manager is given Radio38094's arrays, which hold a playlist entry, so
            // expansion needs the network.
            expand.putExtra(EXTRA + new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i] + "_RES_ID",
                app.getResources().getIdentifier("Radio38094_track_" + kinds[i], "array", app.getPackageName()));
        }
        expand.putExtra(EXTRA + "FILENAME", file());
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        StationStandIn.stop();
        try
        {
            assertEquals("ERROR_EXPANDING", send(expand, "ERROR").getStringExtra(EXTRA + "STATUS"));

            // A server that takes the request and never answers keeps the expansion waiting; it
            // refuses the JDK's one retry after the cancel closed the first connection.
            final ServerSocket silent = new ServerSocket(8765, 5, InetAddress.getLoopbackAddress());
            // Counted down once the first request is accepted, so the cancel is sent only while
            // the expansion is blocked on it.
            final CountDownLatch asked = new CountDownLatch(1);
            // The first connection is held open and never answered. Every later connection is
            // closed at once, refusing any retry.
            new Thread(() -> {
                try
                {
                    Socket first = silent.accept();
                    asked.countDown();
                    while (true)
                    {
                        silent.accept().close();
                    }
                }
                catch (IOException e)
                {
                    // closed
                }
            }).start();
            try
            {
                // This reuses the manager built by the send above, with start id 2.
                manager.withIntent(expand).startCommand(0, 2);
                assertTrue(asked.await(10, TimeUnit.SECONDS));
                manager.withIntent(intent("CANCEL")).startCommand(0, 3);
                assertEquals("CANCELLED_EXPANDING", awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
                // A cancelled expansion must not write the playlist file.
                assertFalse(app.getFileStreamPath(file()).exists());

                // The cancel stays in force for this manager: the next expansion is reported cancelled, once.
                manager.withIntent(expand).startCommand(0, 4);
                assertEquals("CANCELLED_EXPANDING", awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
                // After a short wait and an idle, no further broadcast may arrive, so the cancel
                // is reported once rather than twice.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(0, received.size());
            }
            finally
            {
                // Closing the server socket makes accept throw, which ends the listening thread.
                silent.close();
            }
        }
        finally
        {
            StationStandIn.ensureStarted();
        }
    }

    @Test
    public void loadReportsMissingStaleAndCorruptFiles() throws Exception
    {
        // No file has been saved yet for this screen, so loading reports NOT_FOUND.
        assertEquals("NOT_FOUND", notLoaded(86400000L));

        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "PLAYLIST", skeleton());
        save.putExtra(EXTRA + "FILENAME", file());
        send(save, "PLAYLIST_SAVED");
        Thread.sleep(20);
        // After 20 ms the saved file is older than the 5 ms limit, so it is reported STALE rather
        // than loaded.
        assertEquals("STALE", notLoaded(5L));

        FileOutputStream out = app.openFileOutput(file(), Context.MODE_PRIVATE);
        // Truncated JSON makes the load fail with ERROR_LOADING even though the file is fresh.
        out.write("{\"id\": \"broken".getBytes("UTF-8"));
        out.close();
        assertEquals("ERROR_LOADING", notLoaded(86400000L));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception
    {
        Class<?> cls = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        // Managers name these helpers differently, so either name is accepted.
        Method loading = helper(cls, "isLoadingOrExpanding", "isLoading");
        Method expanding = helper(cls, "isExpanding", null);
        Method saving = helper(cls, "isSavingOrExpanding", "isSaving");
        ContextWrapper context = new ContextWrapper(app);

        for (LoadState status : LoadState.values())
        {
            // The preferences file name is the prefix without its trailing dot, for example
            // "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager".
            app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
            boolean isExpanding = status == LoadState.EXPANDING;
            // The helpers are static, hence the null target. The loading helper is true for
            // LOADING and EXPANDING, the expanding helper only for EXPANDING, and the saving
            // helper for SAVING and EXPANDING.
            assertEquals(status.name(), isExpanding || status == LoadState.LOADING, loading.invoke(null, context));
            assertEquals(status.name(), isExpanding, expanding.invoke(null, context));
            assertEquals(status.name(), isExpanding || status == LoadState.SAVING, saving.invoke(null, context));
        }
    }

    private static Method helper(Class<?> cls, String name, String otherName) throws NoSuchMethodException
    {
        // The first declared method with either name is returned. It is made accessible so
        // non-public helpers can be invoked.
        for (Method method : cls.getDeclaredMethods())
        {
            if (method.getName().equals(name) || method.getName().equals(otherName))
            {
                method.setAccessible(true);
                return method;
            }
        }
        // Reached only when the class declares neither name.
        throw new NoSuchMethodException(name);
    }

    private Playlist load(long maxAge) throws Exception
    {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", file());
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return (Playlist) send(load, "PLAYLIST_LOADED").getParcelableExtra(EXTRA + "PLAYLIST");
    }

    private String notLoaded(long maxAge) throws Exception
    {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", file());
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // The STATUS extra names the reason the playlist was not loaded.
        return send(load, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
    }

    /** The empty playlist a screen sends with EXPAND. */
    private Playlist skeleton()
    {
        // The name given here becomes the playlist id that the expand test checks.
        return new PlaylistBuilder(app).setName(screen + "/radio_playlist_277530_265723_" + screen.substring(5))
            .setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
            .setActivityClassName(getClass().getPackage().getName() + "." + screen).build();
    }

    private String prefix()
    {
        // For Radio38093 this is "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.",
        // shared by actions, broadcasts and the preferences name.
        return "com.mivorio.dev265723.app277530." + screen + ".PlaylistManager.";
    }

    private String file()
    {
        // A bare file name: the test reads and writes it through the app's private file helpers.
        return screen + "_playlist.json";
    }

    private int array(String kind)
    {
        Resources res = app.getResources();
        // getIdentifier returns 0 when the screen has no such array.
        return res.getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private Intent intent(String action) throws ClassNotFoundException
    {
        // The manager class is "<package>.<screen>_PlaylistManager", for example
        // Radio38093_PlaylistManager.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        return new Intent(prefix() + "action." + action, null, app, cls);
    }

    /** Hands the intent to the manager, as the system does for startService, and waits for the reply. */
    @SuppressWarnings("unchecked")
    Intent send(Intent intent, String expected) throws Exception
    {
        if (manager == null)
        {
            // Built once from the first intent's component and then kept, so every later intent
            // reaches the same service instance.
            manager = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
        }
        // Every send uses start id 1; only the direct calls in the cancel test pass other ids.
        manager.withIntent(intent).startCommand(0, 1);
        return awaitBroadcast(expected);
    }

    Intent awaitBroadcast(String expected) throws InterruptedException
    {
        // This gives the reply up to 20 s, idling the main looper each round so the registered
        // receiver runs.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty())
            {
                Intent reply = received.remove(0);
                // The reply's STATUS is the assertion message, so an unexpected broadcast shows
                // why it was sent.
                assertEquals(reply.getStringExtra(EXTRA + "STATUS"), prefix() + "broadcast." + expected, reply.getAction());
                return reply;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + expected + " from " + screen);
    }
}
