package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache broadcasts; it takes no action on them.
 */
public class Radio38106$AudioCacheServiceReceiver extends BroadcastReceiver {
   Radio38106 radio;

   @Override
   public void onReceive(Context context, Intent intent) {
      // Cache broadcasts need no handling in this activity.
   }
}
