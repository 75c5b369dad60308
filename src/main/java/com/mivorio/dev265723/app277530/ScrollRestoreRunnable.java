/*
 * Scrolls the given ScrollView to the vertical offset stored in the Radio38100 screen's
 * trackInfoScrollY, with horizontal offset zero.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {
	
	final Radio38100 radio;
	final ScrollView scrollView;
	
	ScrollRestoreRunnable(Radio38100 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
