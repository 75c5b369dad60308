/*
 * Scrolls the given ScrollView to the Radio38106 screen's trackInfoScrollY, read when run rather
 * than when built, with x kept at 0.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollCallback
implements Runnable
{
	final Radio38106 radio;
	final ScrollView scrollView;

	ScrollCallback(Radio38106 radio, ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run()
	{
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
