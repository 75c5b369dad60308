/*
 * Helpers that let an activity find its position in the activity_classes and activity_titles
 * resource arrays, then use that index to title the action bar and drive list navigation.
 * getActivityIndex produces the index. getActivityTitle and setupNavigationSpinner read
 * activity_titles in that same order, so the two arrays must stay aligned. handleMenuItem sends
 * the home button to a launcher activity named by a string resource, using the intent that
 * createLauncherIntent builds.
 */
package com.mivorio.dev265723.app277530;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import junit.framework.Assert;

final class ActivityHelper
{
    /*package*/ static int getActivityIndex(Context context)
    {
        int index = -1;

        // Entries are class names relative to the app package; for package "com.example", the
        // entry "MainActivity" matches "com.example.MainActivity".
        String[] classPaths = context.getResources().getStringArray(R.array.activity_classes);

        String localPath = context.getClass().getName();
        String rootPath = context.getPackageName() + ".";

        int n = classPaths.length;

        for (int idx = 0; idx < n; idx += 1)
        {
            if (localPath.equals(rootPath + classPaths[idx]) == true)
            {
                index = idx;
                break;
            }
        }

        // The first match wins; -1 means the activity is not listed, which getActivityTitle turns
        // into an empty title.
        return index;
    }

    /*package*/ static String getActivityTitle(Context context, int primaryActivityIdx)
    {
        String result = "";

        String[] activityTitles = context.getResources().getStringArray(R.array.activity_titles);

        // Out-of-range indexes, including -1, give an empty string rather than an exception.
        if (activityTitles != null && primaryActivityIdx >= 0 && primaryActivityIdx < activityTitles.length)
        {
            result = activityTitles[primaryActivityIdx];
        }

        return result;
    }

    /*package*/ static void selectNavigationItem(ActionBar actionBar, int primaryActivityIdx)
    {
        if (actionBar != null)
        {
            // Reselect the current nav tab
            actionBar.setSelectedNavigationItem(primaryActivityIdx);
        }
    }

    /*package*/ static void setActionBarTitle(ActionBar actionBar, final String actionBarTitle)
    {
        if (actionBar != null)
        {
            actionBar.setTitle(actionBarTitle);
        }
    }

    /*package*/ static void configureActionBar(ActionBar actionBar, boolean showTitle)
    {
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);

            // The second call overrides the first, so the up caret ends hidden while the home
            // button stays clickable.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);

            actionBar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    /*package*/ static boolean handleMenuItem(final Activity activity, final MenuItem menuItem)
    {
        boolean handled = true;

        // Returns true only when the item was consumed, so the caller can pass unhandled items on.
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                {
                    Intent launcherIntent = createLauncherIntent(activity);

                    if (launcherIntent != null)
                    {
                        activity.startActivity(launcherIntent);

                    }
                    else
                    {
                        // With no launcher intent, for example when this activity already is the
                        // launcher, home is left unhandled.
                        handled = false;
                    }
                }
                break;

            case R.id.about:
                {
                    // The activity's onCreateDialog must build the dialog for id 0.
                    activity.showDialog(0);
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Returns null when the resource is empty, the class is missing or is not an Activity, or it
     * is the current activity.
     */
    private static Intent createLauncherIntent(final Context context)
    {
        Intent launcherIntent = null;

        String appPackage = context.getPackageName();
        String localActivity = context.getClass().getName();
        String launcherActivity = context.getResources().getString(R.string.activity_launcher_name);

        if (launcherActivity.equals("") == false)
        {
            String launcherPath = appPackage + "." + launcherActivity;
            Class<?> launcherClass;

            try
            {
                Class<?> activityClass = Activity.class;

                launcherClass = Class.forName(launcherPath);

                if (activityClass.isAssignableFrom(launcherClass) == true && localActivity.equals(launcherClass.getName()) == false)
                {
                    launcherIntent = new Intent(context, launcherClass);
                    // CLEAR_TOP reuses an existing launcher instance in the task and finishes the
                    // activities above it.
                    launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return launcherIntent;
    }

    /*package*/ static void setupNavigationSpinner(ActionBar actionBar, int primaryActivityIdx)
    {
        // A negative index, as getActivityIndex gives for unlisted activities, fails this
        // assertion with an AssertionFailedError.
        Assert.assertTrue(primaryActivityIdx >= 0);

        if (actionBar != null)
        {
            Context context = actionBar.getThemedContext();

            // Spinner positions follow activity_titles, so position i corresponds to
            // activity_classes entry i.
            ArrayAdapter<CharSequence> arr = ArrayAdapter.createFromResource(context, R.array.activity_titles,
                R.layout.sherlock_spinner_dropdown_item);

            arr.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(arr, new NavigationCallbacks(context, primaryActivityIdx, actionBar));
        }
    }
}
