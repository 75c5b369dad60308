/*
 * Receives the ringtone service's success and error broadcasts for the activity, which registers
 * it in onStart and unregisters it in onStop; onReceive reads the action and changes nothing.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38099$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio38099 radio;

	public Radio38099$SetRingtoneReceiver(Radio38099 radio) {
		this.radio = radio;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Neither result shows any feedback.
		if(!"com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action);
		}

	}
}
