package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives notifications from the ringtone service.
public class Radio38100$SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * Set in the constructor. The activity registers this receiver in onStart and unregisters it
     * in onStop.
     */
    final Radio38100 radio;
    
    // Creates a new SetRingtoneReceiver object.
    public Radio38100$SetRingtoneReceiver(Radio38100 newRadio)
    {
        super();
        radio = newRadio;
    }
    
    // This method handles the broadcasts sent by the ringtone service.
    @Override
    public void onReceive(Context ctx, Intent msg)
    {
        String action = msg.getAction();
        // Both ringtone results are matched, but neither changes the activity.
        if ("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            // Nothing to do - at this point, this message is just informational.
        }
        else if ("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action))
        {
            // Nothing to do - at this point, this message is just informational.
        }
    }
}
