/*
 * Fetches ICY metadata for a stream URL on an AsyncTask background thread and reports the station
 * name and current title to a MetadataListener on the UI thread. fetchMetadata takes the station
 * from the icy-name header and the metadata interval from icy-metaint. When that header is absent,
 * it scans the body's own header block for the interval. It then skips one interval of audio,
 * reads the length-prefixed metadata block, and extracts StreamTitle with parseMetadata.
 * onPostExecute delivers the result unless the task was cancelled or clearListener dropped the
 * listener.
 */
package com.mivorio.dev265723.app277530;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StreamMetadataTask
    extends AsyncTask
{
    /**
     * Set to null by clearListener and onCancelled, after which results are dropped.
     */
    private MetadataListener listener;
    private String url;
    private long metadataStart;
    private long startTime;
    /**
     * Milliseconds allowed for scanning an in-body header block before giving up.
     */
    private long timeout;
    private boolean finished = false;

    public StreamMetadataTask(MetadataListener listener, long timeoutMs)
    {
        this.listener = listener;
        this.timeout = timeoutMs;
    }

    private StreamMetadata fetchMetadata(String... params)
    {
        StreamMetadata metadata = new StreamMetadata();

        InputStream inputStream = null;

        try
        {
            // Stored so that getUrl can report which stream this task is fetching.
            url = params[0];
            startTime = System.currentTimeMillis();

            URL u = new URL(url);
            URLConnection c = u.openConnection();

            // Asks an ICY server to interleave metadata blocks into the audio and to give their
            // interval in the icy-metaint header.
            c.setRequestProperty("Icy-MetaData", "1");
            c.setRequestProperty("Connection", "close");
            c.setRequestProperty("Accept", "*/*");

            c.connect();

            Map<String,List<String>> headers = c.getHeaderFields();

            inputStream = new BufferedInputStream(c.getInputStream());

            // Only the first value of a repeated header is used.
            if (headers.containsKey("icy-name"))
            {
                metadata.station = headers.get("icy-name").get(0);
            }

            int metaInt = -1;

            if (headers.containsKey("icy-metaint"))
            {
                // A non-numeric value leaves metaInt at -1, so no metadata is read.
                try
                {
                    metaInt = Integer.parseInt(headers.get("icy-metaint").get(0));
                }
                catch (NumberFormatException e)
                {
                    metaInt = -1;
                }
            }
            else
            {
                // Not a shoutcast stream? Check blocklists
                int totalBlockedSize = (BlockedHostList.entries.size() + BlockedUrlList.entries.size() + BlockedAgentList.entries.size() + BlockedHeaderList.entries.size());

                // All four block lists are merged into one list for ConnectionFilter; a blocked
                // connection returns with at most the station name set.
                List<String> unionList = new ArrayList<String>(totalBlockedSize);

                unionList.addAll(BlockedHostList.entries);
                unionList.addAll(BlockedUrlList.entries);
                unionList.addAll(BlockedAgentList.entries);
                unionList.addAll(BlockedHeaderList.entries);

                if (ConnectionFilter.isBlocked(c, unionList))
                {
                    finished = true;

                    return metadata;
                }

                // Find the start and end of header from input stream
                TextBuffer textStream = new TextBuffer(1024 * 4);

                // With no icy-metaint header, the body is read byte by byte up to the blank line
                // that ends a header block, and icy-metaint is then looked for in that text.
                int scanLimit = 1024 * 32;
                int scanCount = 0;

                long totalTime = 0;

                long scanStart = System.currentTimeMillis();

                while (true)
                {
                    int next = inputStream.read();

                    if (next == -1)
                    {
                        break;
                    }

                    textStream.append((char)next);

                    final String searchText = "\r\n\r\n";

                    if (textStream.endsWith(searchText))
                    {
                        break;
                    }

                    if (isCancelled())
                    {
                        return metadata;
                    }

                    // The clock is read only on every 32770th byte, when scanCount passes 32768; a
                    // negative elapsed time from a clock change also ends the scan.
                    if (scanCount > scanLimit)
                    {
                        scanCount = 0;

                        totalTime = System.currentTimeMillis() - scanStart;

                        // Give up once reading the headers takes longer than the timeout
                        if (totalTime < 0 || totalTime >= timeout)
                        {
                            finished = true;

                            return metadata;
                        }
                    }
                    else
                    {
                        scanCount += 1;
                    }
                }

                // The line must follow a CRLF, so it cannot be the block's first line; the key is
                // matched case-sensitively and group 2 takes the rest of the line.
                Pattern p = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
                Matcher m = p.matcher(textStream.toString());

                if (m.find())
                {
                    try
                    {
                        metaInt = Integer.parseInt(m.group(2));
                    }
                    catch (NumberFormatException e)
                    {
                        metaInt = -1;
                    }
                }
            }

            // A value of -1 here means no icy-metaint was found or its value was not a number.
            if (metaInt == -1)
            {
                finished = true;

                // Stream doesn't support metadata!
                return metadata;
            }

            metadataStart = System.currentTimeMillis();

            // 4080 is the largest block a length byte can announce (255 * 16), so the end test
            // cannot fire before that byte is read.
            StringBuilder strMeta = new StringBuilder(255 * 16);

            // Start at 4080 bytes (255 * 16)
            int metaCount = 255 * 16;

            // n counts bytes after the headers. Bytes 1 to metaInt are audio, byte metaInt+1 is
            // the length L, and metadata is L*16 bytes. With metaInt 16000 and L 2, bytes 16002 to
            // 16033 are kept and reading stops there. L of 0 stops at once with no title.
            int n = 0;
            int character;

            while ((character = inputStream.read()) != -1)
            {
                n += 1;

                if (n == (metaInt + 1))
                {
                    // Update byte count when "length" byte is read
                    metaCount = character * 16;
                }

                if (n > (metaInt + 1) && n <= (metaInt + 1 + metaCount))
                {
                    // Zero bytes pad the block to its 16-byte length and are dropped.
                    if (character != 0)
                    {
                        strMeta.append((char)character);
                    }
                }

                if (n >= (metaInt + 1 + metaCount))
                {
                    // We're done reading the metadata so stop here.
                    break;
                }

                // On cancellation, the bytes read so far are still parsed.
                if (isCancelled())
                {
                    // We were cancelled so get out.
                    break;
                }
            }

            // For "StreamTitle='A - B';StreamUrl='';" this yields StreamTitle "A - B".
            Map<String,String> song = parseMetadata(strMeta.toString());

            if (song.containsKey("StreamTitle"))
            {
                metadata.title = song.get("StreamTitle");
                metadata.title = metadata.title.trim();
            }
        }
        catch (MalformedURLException e)
        {}
        catch (IOException e)
        {}
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return metadata;
    }

    private static Map parseMetadata(String metaString)
    {
        Map<String,String> metadata = new HashMap<String,String>();

        String[] metaParts = metaString.split(";");

        // Each part must be a whole letters-only key, an equals sign and a single-quoted value;
        // other parts are ignored, and a repeated key keeps its last value.
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");
        Matcher m;

        for (int i = 0; i < metaParts.length; i++)
        {
            m = p.matcher(metaParts[i]);

            if (m.find())
            {
                metadata.put(m.group(1), m.group(2));
            }
        }

        return metadata;
    }

    /**
     * Detaches the listener without cancelling, so the fetch finishes but its result is dropped.
     */
    public void clearListener()
    {
        listener = null;
    }

    public String getUrl()
    {
        return (url != null) ? url : "";
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // Only the first element is used, as the stream URL.
        return fetchMetadata((String[])params);
    }

    @Override
    protected void onCancelled()
    {
        // Runs on the UI thread after a cancel; clearing url makes getUrl return "".
        listener = null;

        url = "";
        metadataStart = 0;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        StreamMetadata metadata = (StreamMetadata)result;

        // A cancelled or detached task reports nothing.
        if (isCancelled() == false && listener != null)
        {
            if (metadata != null)
            {
                listener.onMetadata(metadata.title, metadata.station);
            }
            else
            {
                listener.onMetadata("", "");
            }
        }
    }
}
