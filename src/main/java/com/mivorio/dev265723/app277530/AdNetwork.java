package com.mivorio.dev265723.app277530;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class of an ad network that shows its ads in a view of the screen.
 */
public abstract class AdNetwork
{
    public abstract View createView(LayoutInflater layoutInflater);

    protected abstract boolean isLoaded();

    protected abstract boolean canDisplay(Activity activity);

    public abstract boolean display(Activity activity, ViewGroup parent, ScrollDirection scrollDirection);

    protected abstract boolean isViewValid(View view);

    protected abstract int getAdWidth();

    protected abstract int getAdHeight();
}
