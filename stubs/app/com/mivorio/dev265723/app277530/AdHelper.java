package com.mivorio.dev265723.app277530;

import android.app.Activity;

/**
 * Stand-in for the ad network, which this build does not have. Each screen hands itself to it at
 * the end of onCreate; this stand-in shows no ad.
 */
final class AdHelper
{
    static void setup(Activity activity)
    {
    }
}
