/*
 * Receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts. It compares the action
 * against both names, but neither comparison leads to any further call, so each broadcast is
 * received without effect.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38104$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio38104 radio;

    public Radio38104$SetRingtoneReceiver(Radio38104 radio) {
        super();
        this.radio = radio;
    }

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action);
		}
    }

}
