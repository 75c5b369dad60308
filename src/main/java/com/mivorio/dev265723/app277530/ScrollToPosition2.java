/*
 * Posted runnable that scrolls the given view vertically to radio's saved trackInfoScrollY, with
 * horizontal position 0.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollToPosition2 implements Runnable {
	private final Radio38094 radio;
	private final ScrollView view;

	ScrollToPosition2(final Radio38094 radio, final ScrollView view) {
		this.radio = radio;
		this.view = view;
	}

	@Override
	public final void run() {
		view.scrollTo(0, radio.trackInfoScrollY);
	}
}
