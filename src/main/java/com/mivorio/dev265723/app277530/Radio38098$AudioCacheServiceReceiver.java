/*
 * Broadcast receiver that keeps a reference to the activity, and whose onReceive only copies that
 * field into a local variable.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38098$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio38098 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio38098 activity = this.activity;
    }
}
