/*
 * Broadcast receiver that holds a reference to the activity; onReceive copies that reference into
 * a local and does nothing else.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38104$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio38104 radio;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		final Radio38104 radio = this.radio;
    }

}
