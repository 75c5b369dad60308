/*
 * Clears Radio38106's showingTrackInfo flag when a dialog is cancelled, so the track info counts
 * as closed.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class DialogCancelCallback
implements DialogInterface.OnCancelListener
{
	final Radio38106 radio;

	DialogCancelCallback(Radio38106 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}
}
