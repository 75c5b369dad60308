/*
 * Saved view state that holds one int after the superclass state; the Parcel constructor reads it
 * in the same order writeToParcel writes it, so the two must change together.
 */
package com.mivorio.dev265723.app277530;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState
{
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    int value;

    private SlidingPanel$SavedState(Parcel in)
    {
        super(in);
        value = in.readInt();
    }

    SlidingPanel$SavedState(Parcel in, byte marker)
    {
        this(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeInt(value);
    }
}
