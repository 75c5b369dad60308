package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38093$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio38093 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts are not acted on here.
	}
}
