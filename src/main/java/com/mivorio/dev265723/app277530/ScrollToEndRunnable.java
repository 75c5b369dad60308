/*
 * Scrolls the given ScrollView vertically to the Radio38103 screen's trackInfoScrollY as it stands
 * when run, keeping x at 0.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {
	
	final Radio38103 radio;
	final ScrollView scrollView;
	
	ScrollToEndRunnable(Radio38103 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
