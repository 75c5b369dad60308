package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class TrackInfoLoadCancelListener implements
		DialogInterface.OnCancelListener {
	final Radio38103 radio;
	
	TrackInfoLoadCancelListener(Radio38103 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Only acts while a lookup is running; it is cancelled and forgotten with its item.
		if (radio.currentTask != null) {
			radio.currentTask.cancel(true);
			radio.infoItem = null;
			radio.currentTask = null;
			radio.removeDialog(3);
		}
	}

}
