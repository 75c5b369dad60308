/*
 * Logs each event at debug level with the activity's simple class name, which the session calls
 * leave empty.
 */
package com.mivorio.dev265723.app277530;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which this build does not have. The screens report their
 * lifecycle to it; this stand-in only logs each report.
 */
final class AnalyticsHelper
{
    private static final String TAG = "AnalyticsHelper";

    private static void report(String event, Activity activity)
    {
        Log.d(TAG, event + " " + (activity != null ? activity.getClass().getSimpleName() : ""));
    }

    static void onCreate(Activity activity)
    {
        report("onCreate", activity);
    }

    static void onStart(Activity activity)
    {
        report("onStart", activity);
    }

    static void onResume(Activity activity)
    {
        report("onResume", activity);
    }

    static void onPause(Activity activity)
    {
        report("onPause", activity);
    }

    static void onStop(Activity activity)
    {
        report("onStop", activity);
    }

    static void onDestroy(Activity activity)
    {
        report("onDestroy", activity);
    }

    static void onBackPressed(Activity activity)
    {
        report("onBackPressed", activity);
    }

    static void pauseSession()
    {
        report("pauseSession", null);
    }

    static void restartSession()
    {
        report("restartSession", null);
    }
}
