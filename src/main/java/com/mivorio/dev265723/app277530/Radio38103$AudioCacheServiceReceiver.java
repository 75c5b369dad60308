/*
 * Declares a broadcast receiver holding an activity reference whose onReceive ignores every intent
 * it is given.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38103$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio38103 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache broadcasts need no handling here.
    }
}
