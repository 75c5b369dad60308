/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts and does nothing with either,
 * so setting a sound gives no feedback from here; the activity registers it in onStart and
 * unregisters it in onStop.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38094$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio38094 activity;

    public Radio38094$SetRingtoneReceiver(Radio38094 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getAction();
        if ("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(type)) {
            // nothing is shown when the sound was set
        } else if ("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(type)) {
            // errors are not reported here
        }
    }
}
