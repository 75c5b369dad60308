/*
 * Listens for the ringtone service's success and error broadcasts but takes no action on either.
 * The activity registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38105$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio38105 activity;

	public Radio38105$SetRingtoneReceiver(Radio38105 radio) {
		this.activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent serviceIntent) {
		String action = serviceIntent.getAction();

		if ("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// no feedback once the ringtone is set
		} else if ("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action)) {
			// errors are not reported
		}
	}
}
