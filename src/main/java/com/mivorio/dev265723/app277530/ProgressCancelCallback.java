/*
 * On cancelling the dialog, stops the Radio38106 screen's fetch task, drops its trackInfoItem and
 * closes dialog 3.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class ProgressCancelCallback
implements DialogInterface.OnCancelListener
{
	final Radio38106 radio;

	ProgressCancelCallback(Radio38106 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		// Without a fetch task nothing is cleared or closed here.
		if (radio.fetchTask != null)
		{
			radio.fetchTask.cancel(true);
			radio.trackInfoItem = null;
			radio.fetchTask = null;
			radio.removeDialog(3);
		}
	}
}
