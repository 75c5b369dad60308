/*
 * Any button click on its dialog clears radio.showingTrackInfo; the button index is ignored.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class OkClickListener
implements DialogInterface.OnClickListener {
    final Radio38098 radio;

    OkClickListener(Radio38098 radio38098) {
        this.radio = radio38098;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        this.radio.showingTrackInfo = false;
    }
}
