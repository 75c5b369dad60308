/*
 * Makes Radio38097's current time view blink. Each run shows the view when expanding is set and
 * hides it otherwise, then flips the flag, so successive posts switch its visibility.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

final class SecondaryBlinkRunnable implements Runnable {
    final Radio38097 radio;

    SecondaryBlinkRunnable(Radio38097 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (this.radio.currentTimeView != null) {
            if (this.radio.expanding) {
                this.radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.radio.expanding = !this.radio.expanding;
        }
    }
}
