/*
 * Receiver whose onReceive takes no action for any intent it gets, so cache broadcasts change
 * nothing on the activity's screen.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38094$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio38094 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // cache events need no handling here
    }
}
