package com.mivorio.dev265723.app277530;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaylistInfoCreator implements
		Parcelable.Creator {

	@Override
	public PlaylistInfo createFromParcel(Parcel parcel) {          
		// Rebuilds a PlaylistInfo from a Parcel; the (byte) 0 picks the Parcel-reading
		// constructor.
		return new PlaylistInfo(parcel, (byte) 0);            
	}

	@Override
	public PlaylistInfo[] newArray(int size) {
		return new PlaylistInfo[size];
	}
}
