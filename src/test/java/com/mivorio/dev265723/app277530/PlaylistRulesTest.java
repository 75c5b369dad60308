/*
 * These tests check Playlist's navigation rules in memory: next and previous under each repeat
 * mode, and shuffle always moving. They also check isExpandable on resource arrays and
 * PlaylistBuilder.parseStreams on PLS-style and M3U-style text. Each playlist comes from a helper
 * that builds size stream entries with a chosen current index and modes.
 */
package com.mivorio.dev265723.app277530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int size, int current, PlaylistMode playlistMode, RepeatMode repeatMode)
    {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++)
        {
            // File, title and description all receive the same URL, and every track is a stream.
            files[i] = "http://localhost/" + i;
            types[i] = "stream";
        }
        return new PlaylistBuilder("Radio38093/list", "x").addTracks(files, files, files, types)
            .setCurrentIndex(current).setPlaylistMode(playlistMode).setRepeatMode(repeatMode).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist off = playlist(3, 2, PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
        // With repeat OFF, a manual next on the last of three stays at 2, a previous at 0 stays at
        // 0, and an automatic next from 0 goes to 1.
        off.moveToNext(AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.moveToPrevious();
        assertEquals(0, off.getCurrentIndex());
        off.moveToNext(AdvanceReason.AUTOMATIC);
        assertEquals(1, off.getCurrentIndex());

        Playlist all = playlist(3, 2, PlaylistMode.SEQUENTIAL, RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 returns to 2.
        all.moveToNext(AdvanceReason.AUTOMATIC);
        assertEquals(0, all.getCurrentIndex());
        all.moveToPrevious();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist(3, 1, PlaylistMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 1 on an automatic advance, but a manual next still moves to 2.
        one.moveToNext(AdvanceReason.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.moveToNext(AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist none = playlist(3, -1, PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
        none.setCurrentIndex(-1);
        // With no current track (-1), a manual next starts at 0.
        none.moveToNext(AdvanceReason.MANUAL);
        assertEquals(0, none.getCurrentIndex());
    }

    @Test
    public void shuffleAlwaysMovesToAnotherTrack()
    {
        Playlist shuffled = playlist(4, 1, PlaylistMode.SHUFFLE, RepeatMode.OFF);
        boolean[] seen = new boolean[4];
        // Over 200 manual moves the index never repeats the one before, and every one of the four
        // indices is reached.
        for (int i = 0; i < 200; i++)
        {
            int before = shuffled.getCurrentIndex();
            shuffled.moveToNext(AdvanceReason.MANUAL);
            assertNotEquals(before, shuffled.getCurrentIndex());
            seen[shuffled.getCurrentIndex()] = true;
        }
        assertTrue(Arrays.toString(seen), seen[0] && seen[1] && seen[2] && seen[3]);

        Playlist single = playlist(1, 0, PlaylistMode.SHUFFLE, RepeatMode.OFF);
        // A one-track shuffle has nowhere else to go, so it stays at 0.
        single.moveToNext(AdvanceReason.MANUAL);
        assertEquals(0, single.getCurrentIndex());
    }

    @Test
    public void onlyListsWithAPlaylistEntryAreExpandable()
    {
        // Radio38094's lists hold a playlist entry and Radio38093's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Radio38094_track_types, R.array.Radio38094_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio38093_track_types, R.array.Radio38093_track_files));
    }

    @Test
    public void playlistFilesListTheirStreams() throws IOException
    {
        // Only FileN keys are read. Key case and spaces around '=' are ignored, and
        // NumberOfEntries, TitleN and Version are skipped.
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), PlaylistBuilder.parseStreams(Arrays.asList(
            "[playlist]", "NumberOfEntries=2", "File1=http://a/1", "Title1=One", "file2 = http://a/2", "Version=2")));
        // In M3U text, blank lines and '#' lines are skipped and surrounding spaces trimmed.
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), PlaylistBuilder.parseStreams(Arrays.asList(
            "#EXTM3U", "", "#EXTINF:-1,One", " http://a/1 ", "http://a/2")));

        for (String bad : new String[] {"[playlist]\nNumberOfEntries=0", "#EXTM3U\n# nothing\n"})
        {
            try
            {
                // A list that names no stream must throw IOException rather than return an empty
                // list.
                PlaylistBuilder.parseStreams(Arrays.asList(bad.split("\n")));
                fail(bad);
            }
            catch (IOException e)
            {
                // no stream listed
            }
        }
    }
}
