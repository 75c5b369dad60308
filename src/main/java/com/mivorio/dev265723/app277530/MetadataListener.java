/*
 * Callback that receives a stream's current title and its station name.
 */
package com.mivorio.dev265723.app277530;

public interface MetadataListener
{
    abstract void onMetadata(String streamTitle, String stationTitle);
}
