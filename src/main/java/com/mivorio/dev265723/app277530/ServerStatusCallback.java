package com.mivorio.dev265723.app277530;

public interface ServerStatusCallback
{
    /**
     * Called on the main thread; status is ServerStatus.empty() when the server has no status page.
     */
    abstract void onServerStatus(ServerStatus status);
}
