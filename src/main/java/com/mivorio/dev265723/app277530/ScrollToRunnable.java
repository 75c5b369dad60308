/*
 * Scrolls the given view to the radio's saved trackInfoScrollY offset, with the horizontal offset
 * at zero.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    final Radio38096 radio;

    final ScrollView scrollView;

    ScrollToRunnable(Radio38096 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
