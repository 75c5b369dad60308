/*
 * Clears Radio38104's showingTrackInfo flag when a dialog is cancelled; DialogCancelCallback does
 * the same for Radio38106's flag.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class DialogCancelListener
implements DialogInterface.OnCancelListener {
    final Radio38104 radio;

    DialogCancelListener(Radio38104 radio38104) {
        this.radio = radio38104;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
