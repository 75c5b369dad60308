/*
 * On dialog cancel, cancels a pending trackInfoTask with interruption, clears trackInfoItem and
 * trackInfoTask, and removes dialog 3; with no task pending it does nothing.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelTaskListenerAlt
implements DialogInterface.OnCancelListener {
    final Radio38098 radio;

    CancelTaskListenerAlt(Radio38098 radio38098) {
        this.radio = radio38098;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.trackInfoItem = null;
            this.radio.trackInfoTask = null;
            this.radio.removeDialog(3);
        }
    }
}
