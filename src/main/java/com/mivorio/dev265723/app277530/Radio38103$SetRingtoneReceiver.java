/*
 * Receives SetRingtoneService results for the activity; both the success and error actions are
 * matched but change nothing on screen.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38103$SetRingtoneReceiver extends BroadcastReceiver
{

    final Radio38103 activity;

    public Radio38103$SetRingtoneReceiver(Radio38103 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
