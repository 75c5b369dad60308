/*
 * Tests the three background loaders against the local stations or Robolectric's media shadows,
 * and the status page parser on fixed text. One StationServer on free ports serves the whole
 * class, and port(i) picks station i of its table. Each task is started with execute, then finish
 * waits for its background part and runs the main looper so its listener has run before the
 * assertions. Tags for the metadata retriever are registered with ShadowMediaMetadataRetriever
 * under a DataSource, which must equal the one the task hands the retriever, or no tags are found.
 */
package com.mivorio.dev265723.app277530;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    private static StationServer stations;

    @BeforeClass
    public static void startStations() throws Exception
    {
        // Base port 0 gives each station its own free port, so the tests need no fixed port.
        stations = StationServer.start(0);
    }

    @AfterClass
    public static void stopStations() throws Exception
    {
        // stop closes the ports and waits for the accepting threads to leave accept.
        stations.stop();
    }

    /** Waits for the task's background part, then delivers its result on the main looper. */
    private static void finish(AsyncTask task) throws Exception
    {
        // Throws TimeoutException when the background part takes over 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        // The task's result reaches its listener through the main looper, which stays paused until
        // idled.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void liveStreamInfoTaskReadsTheServersStatusPage() throws Exception
    {
        final ServerStatus[] got = new ServerStatus[1];
        LiveStreamInfoTask task = new LiveStreamInfoTask(status -> got[0] = status);
        // port(0) is Station 1: bitrate 128, at most 100 listeners, and the stub writes 1 as
        // status. Its song changes every 30 seconds, so the description is checked against both
        // songs.
        task.execute(new String[]{"http://localhost:" + stations.port(0) + "/stream"});
        finish(task);

        assertEquals(1, got[0].getStatus());
        assertEquals(100, got[0].getMaxListeners());
        assertEquals(128, got[0].getBitrate());
        assertTrue(got[0].getDescription(), Arrays.asList("The Examples - Morning Song", "Placeholder & Co - Second Song")
            .contains(got[0].getDescription()));

        // Station 4 is Icecast-style: no status page.
        task = new LiveStreamInfoTask(status -> got[0] = status);
        task.execute("http://localhost:" + stations.port(3) + "/stream");
        finish(task);
        // assertSame requires the task to hand over the shared empty status itself, not an equal
        // copy.
        assertSame(ServerStatus.empty(), got[0]);
    }

    @Test
    public void assetInfoLoaderReadsTheTagsOfAShippedAsset() throws Exception
    {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Radio38098/jingle.wav");
        // The host's part: Robolectric reads no media, so it is told the file's tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Registered under the asset's descriptor, offset and length.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jingle Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");

        final TrackInfo[] got = new TrackInfo[1];
        AssetInfoLoader task = new AssetInfoLoader(info -> got[0] = info);
        task.execute(new AssetFileDescriptor[]{asset});
        finish(task);

        assertEquals("Jingle Maker", got[0].getArtist());
        // A tag with no value comes back as an empty string, not null.
        assertEquals("", got[0].getAlbum());
        assertEquals("2012", got[0].getYear());
    }

    @Test
    public void remoteTrackInfoTaskReadsTheTagsOfAFileEntry() throws Exception
    {
        String track = "http://localhost:" + stations.port(1) + "/track.wav";
        String page = "http://localhost:" + stations.port(1) + "/page.html";
        // The URL sources are keyed with an empty header map; the task's call on the retriever
        // must form the same key.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The page makes the shadow retriever throw, as a file that is not audio would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(page, new HashMap<String, String>()),
            new IllegalArgumentException("not audio"));

        final TrackInfo[] got = new TrackInfo[2];
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(info -> got[0] = info);
        task.execute(track);
        finish(task);
        assertEquals("Tones", got[0].getAlbum());
        assertEquals("", got[0].getArtist());

        // got[1] starts non-null, so assertNull shows the listener was called with null rather
        // than not called.
        got[1] = got[0];
        task = new RemoteTrackInfoTask(info -> got[1] = info);
        task.execute(new String[]{page});
        finish(task);
        assertNull(got[1]);
    }

    @Test
    public void statusPageGivesItsSevenFieldsOrTheEmptyStatus() throws Exception
    {
        // The seven comma fields are current, status, peak, max, unique listeners, bitrate and
        // description. Commas after the sixth stay in the description, the entities &amp; and
        // &#39; are decoded, and a bare & stays.
        ServerStatus status = ServerStatus.parse(new StringReader(
            "<html><body>12,1,40,100,9,128,Artist &amp; Song, Live &#39;89 & more</body></html>"));
        assertEquals(12, status.getCurrentListeners());
        assertEquals(1, status.getStatus());
        assertEquals(40, status.getPeakListeners());
        assertEquals(100, status.getMaxListeners());
        assertEquals(9, status.getUniqueListeners());
        assertEquals(128, status.getBitrate());
        assertEquals("Artist & Song, Live '89 & more", status.getDescription());

        // SHOUTcast v1 writes a page that is not well-formed.
        status = ServerStatus.parse(new StringReader("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>3,0,8,32,2,64,</body></html>"));
        assertEquals(0, status.getStatus());
        assertEquals(64, status.getBitrate());
        // An empty seventh field gives an empty description.
        assertEquals("", status.getDescription());

        // Fewer than seven fields, a field that is no number, or empty input each give the shared
        // empty status.
        assertSame(ServerStatus.empty(), ServerStatus.parse(new StringReader("<html><body>12,1,40,100</body></html>")));
        assertSame(ServerStatus.empty(), ServerStatus.parse(new StringReader("<html><body>12,1,forty,100,9,128,Song</body></html>")));
        assertSame(ServerStatus.empty(), ServerStatus.parse(new StringReader("")));
    }
}
