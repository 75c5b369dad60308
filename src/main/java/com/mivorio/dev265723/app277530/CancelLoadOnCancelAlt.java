package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelLoadOnCancelAlt implements
		DialogInterface.OnCancelListener {
	final Radio38102 radio;
	
	CancelLoadOnCancelAlt(Radio38102 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Only acts while a loader exists; otherwise the loader and the pending item are left as
		// they are.
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.pendingTrackItem = null;
    		radio.trackInfoTask = null;
			radio.removeDialog(3);
		}
	}

}
