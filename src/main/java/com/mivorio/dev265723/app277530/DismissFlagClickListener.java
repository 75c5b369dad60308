/*
 * Any button on the track-info dialog clears showingTrackInfo, whichever button index is passed.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class DismissFlagClickListener
implements DialogInterface.OnClickListener {
	final Radio38099 radio;

	DismissFlagClickListener(Radio38099 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
