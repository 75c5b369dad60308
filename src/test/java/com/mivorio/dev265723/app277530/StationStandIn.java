package com.mivorio.dev265723.app277530;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;

import station.StationServer;

/**
 * Starts the station stand-in of stubs/ once for the test run, on the default port that the
 * shipped station lists name. A stand-in that already serves that port is used as it is. The
 * running stand-in is kept in the system properties, which the test sandboxes share.
 */
final class StationStandIn
{
    private static final String KEY = "station.standin";

    static synchronized void ensureStarted() throws IOException
    {
        if (System.getProperties().get(KEY) == null)
        {
            try
            {
                StationServer server = StationServer.start(StationServer.DEFAULT_PORT);
                System.getProperties().put(KEY, (Closeable) server::stop);
            }
            catch (BindException e)
            {
                // already serving
            }
        }
    }

    /** Stops the stand-in this run started, so that its port answers nothing. */
    static synchronized void stop() throws IOException
    {
        Closeable server = (Closeable) System.getProperties().remove(KEY);
        if (server != null)
        {
            server.close();
        }
    }
}
