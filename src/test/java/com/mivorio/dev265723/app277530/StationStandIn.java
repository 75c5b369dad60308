package com.mivorio.dev265723.app277530;

import java.io.IOException;
import java.net.BindException;

import station.StationServer;

/**
 * Starts the station stand-in of stubs/ once for the test run, on the default port that the
 * shipped station lists name. A stand-in that already serves that port is used as it is.
 */
final class StationStandIn
{
    private static StationServer server;

    static synchronized void ensureStarted() throws IOException
    {
        if (server == null)
        {
            try
            {
                server = StationServer.start(StationServer.DEFAULT_PORT);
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
        if (server != null)
        {
            server.stop();
            server = null;
        }
    }
}
