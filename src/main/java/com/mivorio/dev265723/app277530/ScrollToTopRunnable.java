/*
 * Runnable that scrolls the given view to the activity's stored vertical offset trackInfoScrollY,
 * keeping x at 0.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollToTopRunnable
implements Runnable {
	final Radio38099 radio;
	final ScrollView scrollView;

	ScrollToTopRunnable(Radio38099 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
