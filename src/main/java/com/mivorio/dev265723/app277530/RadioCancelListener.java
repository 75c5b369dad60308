/*
 * Clears radio.showingTrackInfo when its dialog is cancelled, marking the track-info display as no
 * longer shown.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class RadioCancelListener
implements DialogInterface.OnCancelListener {
    final Radio38097 radio;

    RadioCancelListener(Radio38097 radio38097) {
        this.radio = radio38097;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
