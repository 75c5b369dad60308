/*
 * Clears radio.showingTrackInfo when its dialog is cancelled, so the track-info display is no
 * longer marked as shown.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelListenerAlt
implements DialogInterface.OnCancelListener {
    final Radio38098 radio;

    CancelListenerAlt(Radio38098 radio38098) {
        this.radio = radio38098;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
