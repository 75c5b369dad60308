/*
 * Clears radio.showingTrackInfo on any button click of its dialog; the button index passed in is
 * not used.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class RadioDismissListener
implements DialogInterface.OnClickListener {
    final Radio38097 radio;

    RadioDismissListener(Radio38097 radio38097) {
        this.radio = radio38097;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        this.radio.showingTrackInfo = false;
    }
}
