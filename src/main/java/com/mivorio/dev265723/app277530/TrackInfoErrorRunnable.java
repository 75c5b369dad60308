/*
 * Removes dialog 3 and shows a long toast saying the track info for the item could not be fetched.
 */
package com.mivorio.dev265723.app277530;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio38096 radio;

    TrackInfoErrorRunnable(Radio38096 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
