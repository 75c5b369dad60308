/*
 * On cancel, interrupts a running infoTask, drops it and the pending trackInfoItem, and removes
 * dialog 3. If no task is running, it does nothing.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	private final Radio38094 radio;

	CancelTaskListener2(final Radio38094 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);
			radio.trackInfoItem = null;
			radio.infoTask = null;
			radio.removeDialog(3);
		}
	}
}
