/*
 * Scrolls the given ScrollView back to the vertical offset saved in radio.trackInfoScrollY,
 * keeping the horizontal offset at zero.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollToPositionRunnable
implements Runnable {
    final Radio38097 radio;
    final ScrollView view;

    ScrollToPositionRunnable(Radio38097 radio38097, ScrollView scrollView) {
        this.radio = radio38097;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
