/*
 * Accepts audio-cache broadcasts for the owning activity and ignores them; onReceive changes no
 * state at all.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38099$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio38099 radio;

	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts trigger no update here.
	}
}
