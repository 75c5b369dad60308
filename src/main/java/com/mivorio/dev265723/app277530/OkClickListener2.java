/*
 * Clears the Radio38104 screen's showingTrackInfo flag when the dialog is clicked; the button
 * index n is never checked, so any button clears it.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class OkClickListener2
implements DialogInterface.OnClickListener {
    final Radio38104 radio;

    OkClickListener2(Radio38104 radio38104) {
        this.radio = radio38104;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        this.radio.showingTrackInfo = false;
    }
}
