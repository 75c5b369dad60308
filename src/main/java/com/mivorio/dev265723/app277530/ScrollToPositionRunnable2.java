/*
 * Scrolls the given ScrollView to the vertical offset saved in this Radio38104's trackInfoScrollY,
 * horizontal offset zero.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2
implements Runnable
{
	final Radio38104 radio;
	final ScrollView scrollView;

	ScrollToPositionRunnable2(Radio38104 radio, ScrollView scrollView)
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
