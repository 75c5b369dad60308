/*
 * Makes the current-time view blink: each run shows it when pendingUpdate is true, hides it
 * otherwise, then flips the flag, so runs alternate; without the view nothing happens.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

final class BlinkRunnableAlt
implements Runnable
{
	final Radio38106 radio;

	BlinkRunnableAlt(Radio38106 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if (radio.currentTimeView != null)
		{
			if (radio.pendingUpdate)
			{
				radio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			radio.pendingUpdate = !radio.pendingUpdate;
		}
	}
}
