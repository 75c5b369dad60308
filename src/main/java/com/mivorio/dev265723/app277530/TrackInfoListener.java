package com.mivorio.dev265723.app277530;

public interface TrackInfoListener
{
    /**
     * Called on the main thread; info is null when the source could not be read.
     */
    abstract void onTrackInfo(TrackInfo info);
}
