/*
 * Broadcast receiver with a package-visible radio field; onReceive reads that field into a local
 * and takes no other action.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38102$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio38102 radio;
	
	public Radio38102$AudioCacheServiceReceiver() {
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio38102 r = radio;
	}
}
