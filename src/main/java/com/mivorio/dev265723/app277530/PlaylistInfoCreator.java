package com.mivorio.dev265723.app277530;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaylistInfoCreator implements
		Parcelable.Creator {

	@Override
	public Playlist createFromParcel(Parcel parcel) {          
		// Rebuilds a Playlist from a Parcel; the (byte) 0 picks the Parcel-reading
		// constructor.
		return new Playlist(parcel, (byte) 0);            
	}

	@Override
	public Playlist[] newArray(int size) {
		return new Playlist[size];
	}
}
