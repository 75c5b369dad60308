/*
 * Closes dialog 3 of a Radio38106 screen, then shows a long toast saying track info for that item
 * couldn't be read.
 */
package com.mivorio.dev265723.app277530;

import android.widget.Toast;

final class NoTrackCallback
implements Runnable
{
	final Radio38106 radio;

	NoTrackCallback(Radio38106 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}
}
