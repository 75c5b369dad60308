/*
 * Restores the given ScrollView to the vertical offset stored in radio.trackInfoScrollY, with the
 * horizontal offset fixed at zero.
 */
package com.mivorio.dev265723.app277530;

import android.widget.ScrollView;

final class ScrollToPositionRunnableAlt
implements Runnable {
    final Radio38098 radio;
    final ScrollView view;

    ScrollToPositionRunnableAlt(Radio38098 radio38098, ScrollView scrollView) {
        this.radio = radio38098;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
