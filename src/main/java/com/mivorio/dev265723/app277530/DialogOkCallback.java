/*
 * Clears Radio38106's showingTrackInfo flag on a click of any dialog button; which button is never
 * checked.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class DialogOkCallback
implements DialogInterface.OnClickListener
{
	final Radio38106 radio;

	DialogOkCallback(Radio38106 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}
}
