/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched for
 * the item.
 */
package com.mivorio.dev265723.app277530;

import android.widget.Toast;

final class TrackInfoErrorRunnable2
implements Runnable {
	final Radio38099 radio;

	TrackInfoErrorRunnable2(Radio38099 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, "Unable to get track info for that item.",
				Toast.LENGTH_LONG).show();
	}
}
