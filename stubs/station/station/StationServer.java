/*
 * Stand-in for the radio stations the app plays: the real stations can't be reached from this
 * machine. Each station of the table below is one SHOUTcast-style server on its own port (the
 * base port, then one up per station). It serves what the app fetches: the live stream (silent
 * MPEG audio frames, with in-band ICY titles when the client sends Icy-MetaData: 1), the same
 * stream on /icy the way an old "ICY 200 OK" server's reply reaches some HTTP clients (its ICY
 * header block at the start of the body), the /7.html status page (not on Icecast-style
 * stations), PLS and M3U playlists that point at its stream, a short WAV recording, a long one
 * sent no faster than it plays, a page that is not audio, and 404 for anything else.
 *
 * Run:  java stubs/station/station/StationServer.java [base port, default 8765]
 */
package station;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StationServer
{
    public static final int DEFAULT_PORT = 8765;

    /** Bytes of audio between two ICY metadata blocks. */
    static final int META_INT = 8192;

    /** One station: one server on its own port. */
    static final class Station
    {
        final String name;
        final String genre;
        final int bitrate;
        final int maxListeners;
        final boolean statusPage;
        final int toneHz;
        final String[] songs;
        final long started = System.currentTimeMillis();
        int listeners;
        int peakListeners;
        final List<String> uniqueClients = new ArrayList<String>();

        Station(String name, String genre, int bitrate, int maxListeners, boolean statusPage, int toneHz, String... songs)
        {
            this.name = name;
            this.genre = genre;
            this.bitrate = bitrate;
            this.maxListeners = maxListeners;
            this.statusPage = statusPage;
            this.toneHz = toneHz;
            this.songs = songs;
        }

        /** The song on air: each song plays for 30 seconds, round the list. */
        String currentSong()
        {
            long slot = (System.currentTimeMillis() - started) / 30000;
            return songs[(int) (slot % songs.length)];
        }

        synchronized void connect(String client)
        {
            listeners += 1;
            peakListeners = Math.max(peakListeners, listeners);
            if (!uniqueClients.contains(client))
            {
                uniqueClients.add(client);
            }
        }

        synchronized void disconnect()
        {
            listeners -= 1;
        }
    }

    static final Station[] STATIONS = {
        new Station("Station 1", "Pop", 128, 100, true, 440, "The Examples - Morning Song", "Placeholder & Co - Second Song"),
        new Station("Station 2", "Jazz", 64, 50, true, 523, "Quartet - Blue Note", "Trio - Late Hour"),
        new Station("Station 3", "News", 96, 200, true, 659, "Hourly News", "Weather"),
        new Station("Station 4", "Rock", 192, 80, false, 784, "Band - Loud Song", "Band - Quiet Song"),
    };

    private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
    private final List<Thread> acceptors = new ArrayList<Thread>();

    /**
     * Starts one server per station on basePort, basePort + 1, ... of the loopback address; with
     * basePort 0 each station gets a free port of its own (see port).
     */
    public static StationServer start(int basePort) throws IOException
    {
        StationServer server = new StationServer();
        for (int i = 0; i < STATIONS.length; i++)
        {
            final Station station = STATIONS[i];
            final ServerSocket socket;
            try
            {
                socket = new ServerSocket(basePort == 0 ? 0 : basePort + i, 50, InetAddress.getLoopbackAddress());
            }
            catch (IOException e)
            {
                server.stop();
                throw e;
            }
            server.sockets.add(socket);
            Thread acceptor = new Thread(() -> accept(socket, station), "station-" + (i + 1));
            acceptor.setDaemon(true);
            acceptor.start();
            server.acceptors.add(acceptor);
        }
        return server;
    }

    /** The port of station i (0 for the first). */
    public int port(int station)
    {
        return sockets.get(station).getLocalPort();
    }

    /** Closes the stations' ports; they are free again when this returns. */
    public void stop() throws IOException
    {
        for (ServerSocket socket : sockets)
        {
            socket.close();
        }
        // A socket closed while another thread waits in accept() lets go of its port only
        // once that thread has left accept().
        for (Thread acceptor : acceptors)
        {
            try
            {
                acceptor.join(5000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        for (int i = 0; i < STATIONS.length; i++)
        {
            System.out.println(STATIONS[i].name + " on http://localhost:" + (port + i) + "/stream");
        }
        Thread.currentThread().join();
    }

    private static void accept(ServerSocket socket, Station station)
    {
        while (!socket.isClosed())
        {
            try
            {
                final Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client, station));
                worker.setDaemon(true);
                worker.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private static void serve(Socket client, Station station)
    {
        try (Socket c = client)
        {
            c.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null)
            {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty())
            {
                int colon = line.indexOf(':');
                if (colon > 0)
                {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0)
            {
                path = path.substring(0, query);
            }
            String host = headers.containsKey("host") ? headers.get("host") : "localhost:" + c.getLocalPort();
            String agent = headers.containsKey("user-agent") ? headers.get("user-agent") : "";
            OutputStream out = c.getOutputStream();

            if (path.equals("/stream") || path.equals("/") || path.equals("/;"))
            {
                stream(out, station, "1".equals(headers.get("icy-metadata")), false, c.getInetAddress().getHostAddress() + " " + agent);
            }
            else if (path.equals("/icy"))
            {
                stream(out, station, "1".equals(headers.get("icy-metadata")), true, c.getInetAddress().getHostAddress() + " " + agent);
            }
            else if (path.equals("/7.html") && station.statusPage)
            {
                // A SHOUTcast v1 server answers browsers only; other clients get the stream.
                if (agent.contains("Mozilla"))
                {
                    reply(out, "200 OK", "text/html", status(station).getBytes(StandardCharsets.UTF_8));
                }
                else
                {
                    stream(out, station, false, false, c.getInetAddress().getHostAddress() + " " + agent);
                }
            }
            else if (path.equals("/listen.pls"))
            {
                String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/stream\nTitle1=" + station.name
                    + "\nLength1=-1\nVersion=2\n";
                reply(out, "200 OK", "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/listen.m3u"))
            {
                String m3u = "#EXTM3U\n#EXTINF:-1," + station.name + "\nhttp://" + host + "/stream\n";
                reply(out, "200 OK", "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/track.wav"))
            {
                reply(out, "200 OK", "audio/x-wav", wav(station.toneHz, 1));
            }
            else if (path.equals("/recording.wav"))
            {
                // A minute of the tone at its playing rate: a download slow enough to cancel.
                byte[] body = wav(station.toneHz, 60);
                head(out, "200 OK", "audio/x-wav", body.length);
                for (int i = 0; i < body.length; i += 800)
                {
                    out.write(body, i, Math.min(800, body.length - i));
                    out.flush();
                    Thread.sleep(100);
                }
            }
            else if (path.equals("/page.html"))
            {
                String page = "<html><body><h1>" + html(station.name) + "</h1><p>" + html(station.genre) + "</p></body></html>";
                reply(out, "200 OK", "text/html", page.getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                reply(out, "404 Not Found", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client went away
        }
    }

    private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException
    {
        head(out, status, type, body.length);
        out.write(body);
        out.flush();
    }

    private static void head(OutputStream out, String status, String type, int length) throws IOException
    {
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
            + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The SHOUTcast /7.html line: listeners, status, peak, max, unique, bitrate, song. */
    static String status(Station station)
    {
        synchronized (station)
        {
            return "<html><body>" + station.listeners + ",1," + station.peakListeners + "," + station.maxListeners + ","
                + station.uniqueClients.size() + "," + station.bitrate + "," + html(station.currentSong()) + "</body></html>";
        }
    }

    private static String html(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Sends silent MPEG-1 Layer III frames at the station's bitrate until the client leaves. With
     * metadata, every META_INT audio bytes are followed by one length byte and the ICY block. With
     * headerInBody, a bare HTTP header comes first and the ICY header block opens the body.
     */
    private static void stream(OutputStream out, Station station, boolean metadata, boolean headerInBody, String client)
        throws IOException
    {
        StringBuilder head = new StringBuilder(headerInBody ? "HTTP/1.0 200 OK\r\n\r\nICY 200 OK\r\n" : "HTTP/1.0 200 OK\r\n");
        head.append("Content-Type: audio/mpeg\r\n");
        head.append("icy-name: ").append(station.name).append("\r\n");
        head.append("icy-genre: ").append(station.genre).append("\r\n");
        head.append("icy-br: ").append(station.bitrate).append("\r\n");
        if (metadata)
        {
            head.append("icy-metaint: ").append(META_INT).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));

        byte[] frame = silentFrame(station.bitrate);
        int bytesPerSecond = station.bitrate * 1000 / 8;
        long start = System.currentTimeMillis();
        long sent = 0;
        int untilMeta = META_INT;
        station.connect(client);
        try
        {
            while (true)
            {
                for (int i = 0; i < frame.length; i++)
                {
                    out.write(frame[i]);
                    sent += 1;
                    if (metadata && --untilMeta == 0)
                    {
                        out.write(icyBlock(station.currentSong()));
                        untilMeta = META_INT;
                    }
                }
                // Keep to the bitrate after the first second of buffer.
                long due = start + (sent - bytesPerSecond) * 1000 / bytesPerSecond;
                long wait = due - System.currentTimeMillis();
                if (wait > 0)
                {
                    out.flush();
                    try
                    {
                        Thread.sleep(wait);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }
        finally
        {
            station.disconnect();
        }
    }

    /** StreamTitle='...'; padded with zeros to a multiple of 16, after its length byte. */
    static byte[] icyBlock(String title)
    {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** One MPEG-1 Layer III frame at 44.1 kHz, mono, no CRC, whose side info and data are zero. */
    static byte[] silentFrame(int kbps)
    {
        int[] rates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int index = 9;
        for (int i = 1; i < rates.length; i++)
        {
            if (rates[i] == kbps)
            {
                index = i;
            }
        }
        byte[] frame = new byte[144 * rates[index] * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC0;
        return frame;
    }

    /** Seconds of a sine tone: 8 kHz, 8-bit mono PCM in a RIFF/WAVE file. */
    static byte[] wav(int hz, int seconds)
    {
        int rate = 8000;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < rate * seconds; i++)
        {
            data.write((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        byte[] pcm = data.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(file, 36 + pcm.length, 4);
        file.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(file, 16, 4);
        le(file, 1, 2);
        le(file, 1, 2);
        le(file, rate, 4);
        le(file, rate, 4);
        le(file, 1, 2);
        le(file, 8, 2);
        file.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(file, pcm.length, 4);
        file.writeBytes(pcm);
        return file.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
        {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }
}
