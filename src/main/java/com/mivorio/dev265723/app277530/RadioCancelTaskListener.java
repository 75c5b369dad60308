/*
 * On dialog cancel, cancels a running infoTask with interruption, clears trackInfoItem and
 * infoTask, and removes dialog 3; with no task it does nothing.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class RadioCancelTaskListener
implements DialogInterface.OnCancelListener {
    final Radio38097 radio;

    RadioCancelTaskListener(Radio38097 radio38097) {
        this.radio = radio38097;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.radio.infoTask != null) {
            this.radio.infoTask.cancel(true);
            this.radio.trackInfoItem = null;
            this.radio.infoTask = null;
            this.radio.removeDialog(3);
        }
    }
}
