/*
 * Clears showingTrackInfo when the dialog it listens to is cancelled rather than answered by a
 * button.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class DismissFlagListener
implements DialogInterface.OnCancelListener
{
	final Radio38105 radio;

	DismissFlagListener(Radio38105 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}
}
