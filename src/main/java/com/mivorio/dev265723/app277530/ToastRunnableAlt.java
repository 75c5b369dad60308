/*
 * Removes dialog 3, then shows a long toast telling the user that track info for the chosen item
 * is unavailable.
 */
package com.mivorio.dev265723.app277530;

import android.widget.Toast;

final class ToastRunnableAlt
implements Runnable {
    final Radio38098 radio;

    ToastRunnableAlt(Radio38098 radio38098) {
        this.radio = radio38098;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
