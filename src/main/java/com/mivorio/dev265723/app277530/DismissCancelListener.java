/*
 * Cancelling the dialog clears showingTrackInfo, which DialogClickListener also does when a button
 * is clicked.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Radio38096 radio;

    DismissCancelListener(Radio38096 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
