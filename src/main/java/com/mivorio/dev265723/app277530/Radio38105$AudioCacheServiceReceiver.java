/*
 * A broadcast receiver for audio-cache events that takes no action on any intent it receives.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38105$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio38105 activity;

	@Override
	public void onReceive(Context context, Intent serviceIntent) {
		// cache broadcasts are not acted upon
	}
}
