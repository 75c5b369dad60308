/*
 * On dialog cancel, cancels any running track-info load, clears trackInfoItem and the task
 * reference and removes dialog 3; with no load it does nothing.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelTaskListener4
implements DialogInterface.OnCancelListener
{
	final Radio38105 radio;

	CancelTaskListener4(Radio38105 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		if (radio.currentLoadTask != null)
		{
			radio.currentLoadTask.cancel(true);
			radio.trackInfoItem = null;
			radio.currentLoadTask = null;
			radio.removeDialog(3);
		}
	}
}
