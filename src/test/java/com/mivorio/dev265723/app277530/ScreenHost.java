package com.mivorio.dev265723.app277530;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the host's part for the screens under Robolectric, and nothing more: it starts the
 * station stand-in, gives the media player its media info, mounts external storage, answers the
 * bind of the playback service with the real service's binder, and hands each started service
 * intent to its service.
 */
final class ScreenHost
{
    private static final String BIND = "com.mivorio.dev265723.app277530.audio.action.START";

    final Application app;
    final ServiceController<SoundboardService> player;
    private final Map<String, Service> managers = new HashMap<String, Service>();
    private int startId;

    ScreenHost(Application app) throws Exception
    {
        this.app = app;
        StationStandIn.ensureStarted();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = Robolectric.buildService(SoundboardService.class).create();
        Intent bind = new Intent(BIND, null, app, SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
            player.get().onBind(bind));
    }

    AudioService service()
    {
        return player.get();
    }

    /** Runs the main looper and hands on started services until nothing more happens. */
    void settle() throws Exception
    {
        while (step())
        {
            // next
        }
    }

    /**
     * The next service intent to hand on. Robolectric lists the intents of bindService among the
     * started ones; the system starts nothing for a bind, so they are passed over.
     */
    Intent peek()
    {
        Intent next;
        while ((next = shadowOf(app).peekNextStartedService()) != null && BIND.equals(next.getAction()))
        {
            shadowOf(app).getNextStartedService();
        }
        return next;
    }

    /** Runs the main looper, then hands on one started service; false when there was none. */
    boolean step() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = peek();
        if (next != null)
        {
            shadowOf(app).getNextStartedService();
        }
        if (next != null)
        {
            deliver(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next != null;
    }

    /** Lets time pass on the main looper, as the clock of a running app. */
    void pass(int millis) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits for work of background threads (info tasks) to reach the main looper. */
    void await(java.util.function.BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            settle();
        }
    }

    private void deliver(Intent intent) throws Exception
    {
        String name = intent.getComponent().getClassName();
        startId += 1;
        if (name.equals(SoundboardService.class.getName()))
        {
            player.withIntent(intent).startCommand(0, startId);
            return;
        }
        Service service = managers.get(name);
        if (service == null)
        {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            service = Robolectric.buildService(cls, intent).create().get();
            managers.put(name, service);
        }
        // The system's worker thread of an IntentService, run here in turn.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }
}
