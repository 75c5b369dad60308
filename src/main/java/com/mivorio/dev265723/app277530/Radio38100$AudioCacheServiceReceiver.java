package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives broadcasts from the audio cache service.
public class Radio38100$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Reference to a Radio38100 activity. onReceive takes no action for any broadcast.
     */
    Radio38100 radio; 
    
    // Cache broadcasts need no handling here.
    @Override
    public void onReceive(Context ctx, Intent msg)
    {
    }
}
