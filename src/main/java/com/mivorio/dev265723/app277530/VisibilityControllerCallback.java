/*
 * Radio38103's pendingUpdate picks the state each run sets: true shows the view and false hides
 * it, and the flag is then inverted, so runs alternate.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

/**
 * Each run flips the elapsed time view between visible and invisible.
 */
final class VisibilityControllerCallback
implements Runnable
{
	final Radio38103 radio;

	VisibilityControllerCallback(Radio38103 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// With no view, the flag stays unchanged too.
		if (radio.elapsedTimeView != null)
		{
			if (radio.pendingUpdate)
			{
				radio.elapsedTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.elapsedTimeView.setVisibility(View.INVISIBLE);
			}

			radio.pendingUpdate = !radio.pendingUpdate;
		}
	}
}
