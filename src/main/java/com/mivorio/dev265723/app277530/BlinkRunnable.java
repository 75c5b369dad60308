/*
 * Makes the time view blink. Each run shows the view when the radio's pendingSave flag is set and
 * hides it otherwise, then flips the flag, so repeated posts switch its visibility back and forth.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Radio38096 radio;

    BlinkRunnable(Radio38096 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (this.radio.timeView != null) {
            if (this.radio.pendingSave) {
                this.radio.timeView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeView.setVisibility(View.INVISIBLE);
            }
            this.radio.pendingSave = !this.radio.pendingSave;
        }
    }
}
