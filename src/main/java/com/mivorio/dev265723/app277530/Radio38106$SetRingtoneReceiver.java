/*
 * Listens for the ringtone service's result broadcasts for the activity; onReceive only reads and
 * compares the action and changes no state.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38106$SetRingtoneReceiver extends BroadcastReceiver {
   final Radio38106 radio;

   public Radio38106$SetRingtoneReceiver(Radio38106 radio) {
      this.radio = radio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action);
      }

   }
}
