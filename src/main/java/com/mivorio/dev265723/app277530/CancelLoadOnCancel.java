package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelLoadOnCancel implements
		android.content.DialogInterface.OnCancelListener {
	final Radio38100 radio;
	
	CancelLoadOnCancel(Radio38100 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Only acts while a loader exists; otherwise the loader and the pending item are left as
		// they are.
		if (radio.trackInfoLoader != null) {
			radio.trackInfoLoader.cancel(true);
    		radio.trackInfoItem = null;
    		radio.trackInfoLoader = null;
			radio.removeDialog(3);
		}
	}

}
