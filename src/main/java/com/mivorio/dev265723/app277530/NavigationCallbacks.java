package com.mivorio.dev265723.app277530;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * Opens the screen picked in the action bar's navigation list. The current screen's own entry is
 * ignored: the list reports it when it is first shown and when onStart reselects it.
 */
final class NavigationCallbacks implements ActionBar.OnNavigationListener
{
    private final Context context;
    private final int primaryActivityIdx;
    private final ActionBar actionBar;

    NavigationCallbacks(Context context, int primaryActivityIdx, ActionBar actionBar)
    {
        this.context = context;
        this.primaryActivityIdx = primaryActivityIdx;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        if (itemPosition != primaryActivityIdx)
        {
            String[] classPaths = context.getResources().getStringArray(R.array.activity_classes);

            try
            {
                Class<?> activityClass = Class.forName(context.getPackageName() + "." + classPaths[itemPosition]);

                context.startActivity(new Intent(context, activityClass));
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return true;
    }
}
