/*
 * On cancel, interrupts a running loadTask, drops it and the pending infoItem, and removes dialog
 * 3. If no task is running, it does nothing.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	private final Radio38093 radio;

	CancelTaskListener(final Radio38093 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (radio.loadTask != null) {
			radio.loadTask.cancel(true);
			radio.infoItem = null;
			radio.loadTask = null;
			radio.removeDialog(3);
		}
	}
}
