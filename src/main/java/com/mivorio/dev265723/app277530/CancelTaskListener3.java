/*
 * When the dialog is cancelled, stops any running task, allowing interruption, forgets the pending
 * trackItem and task, and removes dialog 3. If no task is set, nothing happens.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {
    final Radio38096 radio;

    CancelTaskListener3(Radio38096 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        if (radio.currentTask != null) {
            radio.currentTask.cancel(true);
            radio.trackItem = null;
            radio.currentTask = null;
            radio.removeDialog(3);
        }
    }
}
