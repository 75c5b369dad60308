package com.mivorio.dev265723.app277530;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest
{
    private static final List<String> STATION_1_SONGS = Arrays.asList("The Examples - Morning Song", "Placeholder & Co - Second Song");

    private static StationServer stations;

    @BeforeClass
    public static void startStations() throws Exception
    {
        stations = StationServer.start(0);
    }

    @AfterClass
    public static void stopStations() throws Exception
    {
        stations.stop();
    }

    /** Runs the task on url as a caller would; returns what reached its listener: title, station. */
    private static String[] metadata(String url) throws Exception
    {
        final String[] got = new String[2];
        StreamMetadataTask task = new StreamMetadataTask((title, station) -> {
            got[0] = title;
            got[1] = station;
        }, 10000);
        task.execute(new String[]{url});
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return got;
    }

    @Test
    public void streamTitleAndStationNameReachTheListener() throws Exception
    {
        String[] got = metadata("http://localhost:" + stations.port(0) + "/stream");

        assertTrue(got[0], STATION_1_SONGS.contains(got[0]));
        assertEquals("Station 1", got[1]);
    }

    @Test
    public void headerInTheBodyIsLookedForUnlessTheHostIsBlocked() throws Exception
    {
        String url = "http://localhost:" + stations.port(0) + "/icy";
        assertTrue(STATION_1_SONGS.contains(metadata(url)[0]));

        BlockedHostList.entries.add("LOCALHOST");
        try
        {
            assertEquals("", metadata(url)[0]);
        }
        finally
        {
            BlockedHostList.entries.clear();
        }
    }

    @Test
    public void metadataSplitAcrossReadsIsJoined() throws Exception
    {
        // A server whose reply arrives in pieces, cut inside the header block's end and the title,
        // which fills its two metadata blocks to the last byte.
        final byte[][] pieces = {
            "HTTP/1.0 200 OK\r\nicy-name: Split FM\r\n\r\nICY 200 OK\r\nicy-meta".getBytes(StandardCharsets.ISO_8859_1),
            "int: 4\r\n\r".getBytes(StandardCharsets.ISO_8859_1),
            "\nabcd\u0002StreamTitle='Art".getBytes(StandardCharsets.ISO_8859_1),
            "ist - New Song';zzzz".getBytes(StandardCharsets.ISO_8859_1),
        };
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Thread serve = new Thread(() -> {
                try (Socket client = server.accept())
                {
                    OutputStream out = client.getOutputStream();
                    for (byte[] piece : pieces)
                    {
                        out.write(piece);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
                catch (Exception e)
                {
                    // the task went away
                }
            });
            serve.start();

            String[] got = metadata("http://localhost:" + server.getLocalPort() + "/");
            serve.join(5000);

            assertEquals("Artist - New Song", got[0]);
            assertEquals("Split FM", got[1]);
        }
    }

    @Test
    public void metadataIntervalThatIsNoNumberGivesNoTitle() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Thread serve = new Thread(() -> {
                try (Socket client = server.accept())
                {
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\nicy-name: Odd FM\r\nicy-metaint: auto\r\n\r\nabcd".getBytes(StandardCharsets.ISO_8859_1));
                    client.getOutputStream().flush();
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    // the task went away
                }
            });
            serve.start();

            String[] got = metadata("http://localhost:" + server.getLocalPort() + "/");
            serve.join(5000);

            assertEquals("", got[0]);
            assertEquals("Odd FM", got[1]);
        }
    }
}
