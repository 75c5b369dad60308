/*
 * Parcelable creator that rebuilds SlidingPanel$SavedState objects from a parcel and allocates
 * typed arrays of them for the framework.
 */
package com.mivorio.dev265723.app277530;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Recreates a SlidingPanel$SavedState from its parcel.
 */
final class SavedStateCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel in)
    {
        return new SlidingPanel$SavedState(in, (byte) 0);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new SlidingPanel$SavedState[size];
    }
}
