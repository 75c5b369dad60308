package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38093$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio38093 activity;

	public Radio38093$SetRingtoneReceiver(Radio38093 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Neither the success nor the error result is acted on.
		if ("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Do nothing.
		} else if ("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action)) {
			// Do nothing.
		}
	}
}
