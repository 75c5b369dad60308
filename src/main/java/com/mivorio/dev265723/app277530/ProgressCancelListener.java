package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

/**
 * Cancelling the pending dialog stops the running track info task.
 */
final class ProgressCancelListener
implements DialogInterface.OnCancelListener
{
	final Radio38104 radio;

	ProgressCancelListener(Radio38104 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		// Nothing is cleaned up when no task is set.
		if (radio.trackInfoTask != null)
		{
			// true allows the running background thread to be interrupted.
			radio.trackInfoTask.cancel(true);
			radio.trackInfoItem = null;
			radio.trackInfoTask = null;
			radio.removeDialog(3);
		}
	}
}
