/*
 * Each test sends action intents through a ServiceController, then runs or advances the
 * Robolectric main looper. That delivers the state, position and error broadcasts into one list,
 * which the assertions read alongside the service's getters. setUp keeps an order: the media info
 * provider comes first, so every player made later gets it. The receiver is registered before the
 * service is created, so no broadcast is missed, and the playlist goes in last with repeat off.
 * The last two tests check TimeFormatter and CountdownTimer on their own, without the service.
 */
package com.mivorio.dev265723.app277530;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the service the way the screens do: bound through LocalBinder, handed a playlist, then
 * commanded with the action intents. The tracks last a minute under ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    /**
     * Prefix of every broadcast action watched here; the filter and extras() both append the short
     * action name to it.
     */
    private static final String BROADCAST = "com.mivorio.dev265723.app277530.broadcast.";
    /**
     * The media info provider gives no info for this source, so the shadow player has nothing to
     * play; the unplayable-source test expects an ERROR broadcast for it.
     */
    private static final String UNPLAYABLE = "http://localhost:8765/page.html";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in order of delivery, kept for the whole test unless a test clears
     * it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<SoundboardService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Every other source is a 60000 ms track with no preparation delay, so idling 61000 ms
        // runs one track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
            source.equals(DataSource.toDataSource(UNPLAYABLE)) ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(BROADCAST + action);
        }
        // An intent with a category only matches a filter that lists that category, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created so that the first Preparing broadcast is
        // recorded.
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        // create() runs onCreate only; no start command has been sent yet.
        controller = Robolectric.buildService(SoundboardService.class).create();
        Intent bind = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, app, SoundboardService.class);
        // Binds by calling onBind directly and takes the binder's owner, so the tests reach the
        // service's setters and getters without a ServiceConnection; the casts need onBind to
        // return a LocalBinder whose owner is an AudioService.
        service = (AudioService) ((LocalBinder) controller.get().onBind(bind)).getOwner();
        // The track at index 1 of this playlist is expected to show as Station 2, and the skip and
        // rewind test relies on index 1 being its last track.
        usePlaylist(new PlaylistBuilder(app).setName("Radio38093/radio_playlist_277530_265723_38093")
            .addTracks(app, R.array.Radio38093_track_files, R.array.Radio38093_track_titles,
                R.array.Radio38093_track_descriptions, R.array.Radio38093_track_types)
            .setActivityClassName("com.mivorio.dev265723.app277530.Radio38093").build());
    }

    /**
     * Sets the playlist, tells the service it changed and resets repeat to OFF, so each test
     * starts without wrapping at the ends.
     */
    private void usePlaylist(Playlist p)
    {
        playlist = p;
        service.setPlaylist(p);
        service.notifyPlaylistChanged();
        service.setRepeatMode(RepeatMode.OFF);
    }

    /**
     * A negative trackIndex sends no TRACK_INDEX extra, as for pause, skip and stop.
     */
    private void command(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0)
        {
            intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", trackIndex);
        }
        // startCommand runs onStartCommand with flags 0 and start id 1; idling then runs what the
        // command posted to the main looper, including broadcast delivery, before the caller
        // asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void play(int trackIndex)
    {
        command(service.actionPlay(), trackIndex);
    }

    private void idleFor(int millis)
    {
        // Moves the paused main-looper clock on and runs everything that falls due, which is how
        // position updates and track ends happen in these tests.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String action, String extra)
    {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts)
        {
            if ((BROADCAST + action).equals(intent.getAction()))
            {
                // A broadcast without extras, or without this extra, gives the string "null"
                // through String.valueOf.
                values.add(String.valueOf(intent.getExtras() == null ? null : intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private List<String> states()
    {
        return extras("STATE_CHANGED", "com.mivorio.dev265723.app277530.extra.STATE");
    }

    private ShadowAudioManager audioManager()
    {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playPreparesAndPlaysTheTrackOfTheIndexAndReportsIt()
    {
        play(1);
        idleFor(3000);

        // Three seconds after play(1) the states must be exactly Preparing then Playing, with at
        // least three position broadcasts and the last one at 2000 ms or more.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
        List<String> texts = extras("NOW_PLAYING_TEXT_CHANGED", "com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
        assertEquals("Station 2", texts.get(0));
        assertTrue(service.getNowPlayingText().startsWith("Station 2"));
        List<String> positions = extras("POSITION_CHANGED", "com.mivorio.dev265723.app277530.extra.SEEK_POSITION");
        assertTrue(positions.size() >= 3);
        assertTrue(Integer.parseInt(positions.get(positions.size() - 1)) >= 2000);
        // The service itself is expected as the focus listener, with its focus field at Focused.
        assertSame(service, audioManager().getLastAudioFocusRequest().listener);
        assertEquals(FocusState.Focused, service.focus);
    }

    @Test
    public void pausePausesAndPlayResumesOrRestartsTheTrack()
    {
        play(0);
        idleFor(5000);
        command(service.actionPause(), -1);
        assertEquals(PlaybackState.Paused, service.getState());
        // While paused, the position must not move over three more seconds of clock.
        int pausedAt = service.getCurrentPosition();
        idleFor(3000);
        assertEquals(pausedAt, service.getCurrentPosition());

        // A play command for the paused track resumes it: the position does not go back and one
        // more Playing state follows.
        play(0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertTrue(service.getCurrentPosition() >= pausedAt);

        // A play command for the track already playing restarts it under one second in, with no
        // new state broadcast, so the count stays 4.
        play(0);
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(4, states().size());
    }

    @Test
    public void skipAndRewindMoveThroughThePlaylistUnderItsModes()
    {
        // The playlist has two tracks here: a skip from index 1 with repeat OFF stays at 1, while
        // ALL_TRACKS wraps it to 0 and a rewind from 0 wraps back to 1.
        play(0);
        command(service.actionSkip(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());
        command(service.actionSkip(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        command(service.actionSkip(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        command(service.actionRewind(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        service.setRepeatMode(RepeatMode.OFF);
        // With repeat OFF, the first rewind goes from 1 to 0 and the second stays at 0.
        command(service.actionRewind(), -1);
        command(service.actionRewind(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // With only one other track, a shuffle skip from 0 can only land on 1.
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        command(service.actionSkip(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void theEndOfATrackAdvancesRepeatsOneOrStopsAtTheEnd()
    {
        play(0);
        // 61000 ms passes the 60000 ms end of track 0, which starts track 1.
        idleFor(61000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // Cleared so that the states below count only the replay.
        broadcasts.clear();
        idleFor(61000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Under ONE_TRACK the end of track 1 replays it: a fresh Preparing and Playing on the same
        // item.
        assertEquals(List.of("Preparing", "Playing"), states());

        service.setRepeatMode(RepeatMode.OFF);
        idleFor(61000);
        // With repeat OFF, the end of the last track stops playback and leaves the index at 1.
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void stopReleasesThePlayerAndEndsTheService()
    {
        play(0);
        command(service.actionStop(), -1);

        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(PlaybackState.Stopped, playlist.getPlaybackState());
        assertEquals("Stopped", states().get(states().size() - 1));
        // After stop the test expects no player, position -1, no current track, focus abandoned by
        // the service and the service stopped by itself.
        assertNull(service.controller);
        assertEquals(-1, service.getCurrentPosition());
        assertFalse(service.hasCurrentTrack());
        assertSame(service, audioManager().getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void urlPlaysTheGivenAddress()
    {
        // The URL action carries the address as the intent data rather than as a track index.
        Intent intent = new Intent("com.mivorio.dev265723.app277530.soundboard.action.URL",
            Uri.parse("http://localhost:8767/stream"), app, service.getClass());
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();

        assertEquals("http://localhost:8767/stream", service.getCurrentItem().getUri());
        assertEquals(PlaybackState.Playing, service.getState());
        // The now-playing text is expected to begin with the address.
        assertTrue(service.getNowPlayingText().startsWith("http://localhost:8767/stream"));
    }

    @Test
    public void aSourceThatCannotBePlayedGivesAnErrorAndStoppedAndAnAssetPlays()
    {
        // Index 0 is the unplayable address typed as file; index 1 is an asset.
        usePlaylist(new PlaylistBuilder(app).setName("Radio38098/radio_playlist_277530_265723_38098")
            .addTracks(new String[] {UNPLAYABLE, "jingle.wav"}, new String[] {"Page", "Jingle"},
                new String[] {"", ""}, new String[] {"file", "asset"})
            .setActivityClassName("com.mivorio.dev265723.app277530.Radio38098").build());

        play(0);

        // The failed source gives Preparing then Stopped, one ERROR whose message starts with the
        // track title, and no current track.
        assertEquals(List.of("Preparing", "Stopped"), states());
        List<String> errors = extras("ERROR", "com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Page"));
        assertFalse(service.hasCurrentTrack());

        // The asset of the same playlist plays from its folder.
        play(1);
        assertEquals(PlaybackState.Playing, service.getState());
        // The asset is expected to play as not streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void losingFocusPausesAndATransientLossResumesOnRegain()
    {
        play(0);
        AudioManager.OnAudioFocusChangeListener listener = audioManager().getLastAudioFocusRequest().listener;

        // A transient loss pauses and clears focus; the next gain resumes only while auto-resume
        // is on.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(FocusState.NoFocus, service.focus);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.getState());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // With auto-resume off, the gain after a transient loss leaves playback paused.
        service.setAutoResume(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Paused, service.getState());

        play(0);
        // Auto-resume is still off here; after a full loss the gain leaves playback paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Paused, service.getState());
    }

    @Test
    public void timeFormatIsMinutesAndSecondsWithHoursFromOneHour()
    {
        // Negative times show as 0:00. 65999 ms gives 1:05, so the remaining 999 ms are dropped
        // rather than rounded. 3599000 ms is 59:59 with no hours, and 3723000 ms is 1 h 2 min 3 s,
        // shown as 1:02:03 with minutes padded to two digits.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void countdownTimerTicksAtOnceAndThenUntilStopped()
    {
        int[] ticks = new int[1];
        CountdownTimer timer = new CountdownTimer(() -> ticks[0]++);

        // start ticks once at once, before any clock passes.
        timer.start();
        assertEquals(1, ticks[0]);
        timer.start();
        idleFor(1000);
        assertEquals(4, ticks[0]);

        // After stop, two seconds of clock bring no further tick.
        timer.stop();
        idleFor(2000);
        assertEquals(4, ticks[0]);
    }
}
