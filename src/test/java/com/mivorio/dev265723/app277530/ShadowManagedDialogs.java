package com.mivorio.dev265723.app277530;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets the platform's own managed dialogs run: Robolectric's ShadowActivity keeps dialogs apart
 * from the activity, prepares each only once and doesn't save them for recreation, while the
 * screens rely on Android preparing a dialog on every showDialog and showing it again after a
 * rotation.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id)
    {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
