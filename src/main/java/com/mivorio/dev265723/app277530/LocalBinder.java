/*
 * Binder that holds its owner weakly; getOwner returns null once the owner has been
 * garbage-collected.
 */
package com.mivorio.dev265723.app277530;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class LocalBinder
    extends Binder
{
    private WeakReference ownerRef;
    private String tag = "LocalBinder";

    public LocalBinder(Object owner)
    {
        ownerRef = new WeakReference(owner);
    }

    public final Object getOwner()
    {
        return ownerRef.get();
    }
}
