/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, which onStart registers it
 * for, and returns on either one without touching the activity it holds.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38098$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio38098 activity;

    public Radio38098$SetRingtoneReceiver(Radio38098 radio38098) {
        this.activity = radio38098;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
            return;
        }
        if ("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR"
                .equals(action))
            return;
    }
}
