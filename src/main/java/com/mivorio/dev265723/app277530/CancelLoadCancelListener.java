/*
 * When a track-info task is pending, cancelling the dialog cancels that task with interruption,
 * clears the selected item and the task, and removes dialog 3; with no task it does nothing.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelLoadCancelListener
implements DialogInterface.OnCancelListener {
	final Radio38099 radio;

	CancelLoadCancelListener(Radio38099 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.currentItem = null;
			radio.trackInfoTask = null;
			radio.removeDialog(3);
		}
	}
}
