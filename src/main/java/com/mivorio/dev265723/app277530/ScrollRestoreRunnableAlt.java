/*
 * Scrolls the given ScrollView to the vertical offset saved in the Radio38102 screen's
 * trackInfoScrollY, keeping the horizontal offset at zero.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollRestoreRunnableAlt implements Runnable {
	
	final Radio38102 radio;
	final ScrollView scrollView;
	
	ScrollRestoreRunnableAlt(Radio38102 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
