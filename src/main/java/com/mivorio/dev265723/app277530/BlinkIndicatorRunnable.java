/*
 * Toggles radio.timeCurrentView between visible and invisible on each run, using radio.isDirty as
 * the phase and flipping it afterwards; when the view is null nothing changes, not even the flag.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

final class BlinkIndicatorRunnable
implements Runnable {
    final Radio38098 radio;

    BlinkIndicatorRunnable(Radio38098 radio38098) {
        this.radio = radio38098;
    }

    @Override
    public final void run() {
        if (this.radio.timeCurrentView != null) {
            if (this.radio.isDirty) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.isDirty = !this.radio.isDirty;
        }
    }
}
