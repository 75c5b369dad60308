/*
 * No-op AdNetwork in which every boolean method returns false, createView returns null and both ad
 * dimensions are zero, so it never creates, loads or displays an ad.
 */
package com.mivorio.dev265723.app277530;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Do-nothing ad object that never creates or displays an ad.
 *
 */
public final class NullInterstitialAd
    extends AdNetwork
{
    @Override
    public final View createView(final LayoutInflater layoutInflater)
    {
        return null;
    }

    @Override
    protected boolean isLoaded()
    {
        return false;
    }

    @Override
    public final boolean canDisplay(Activity activity)
    {
        return false;
    }

    @Override
    public final boolean display(Activity activity, ViewGroup parent, ScrollDirection scrollDirection)
    {
        return false;
    }

    @Override
    protected boolean isViewValid(final View view)
    {
        return false;
    }

    @Override
    protected int getAdWidth()
    {
        return 0;
    }

    @Override
    protected int getAdHeight()
    {
        return 0;
    }

}
