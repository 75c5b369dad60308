/*
 * A click on any of the dialog's buttons clears the radio's showingTrackInfo flag; the button id
 * is ignored.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Radio38096 radio;

    DialogClickListener(final Radio38096 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialog, int id) {
        this.radio.showingTrackInfo = false;
    }
}
