package com.mivorio.dev265723.app277530;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Base class representing an AdNetwork for the Interstitial Ad type.
 */
public abstract class InterstitialAd
{
    /*package*/ boolean enabled = true;

    /**
     * Stores how many more eligible tryShow calls are skipped before the ad may show.
     */
    private static void saveActivityCount(final Activity activity, final int newActivityCount)
    {
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev265723.app277530.interstitial", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("interstitialAdEventCount", newActivityCount);
        editor.commit();
    }

    /**
     * nextInt(3) gives 0 to 2, so the saved count is 2, 3 or 4.
     */
    private static int resetEventCount(Activity activity)
    {
        Random r = new Random();
        int nextActivityCount = 2 + r.nextInt(3);

        saveActivityCount(activity, nextActivityCount);

        return nextActivityCount;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean canDisplay(Activity activity);

    protected abstract void show();

    /**
     * Attempts to show the advertisement for the specified activity. Will automatically
     * limit how many activities the advertisement will show on, and will only show when
     * an ad is fully loaded.
     * @param activity The activity to show the ad on.
     * @return True if the ad will be attempted to be displayed, or false if it should do nothing
     */
    public final boolean tryShow(final Activity activity)
    {
        boolean result = true;

        if (activity != null)
        {
            if (isLoaded())
            {
                // Check expiration time
                boolean canShow = false;

                SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev265723.app277530.interstitial", Context.MODE_PRIVATE);

                // -1 when no hold time was saved, so the first call passes the time test. During
                // the hold the skip count is not touched.
                long expiryTicks = prefs.getLong("interstitialAdExpiration", -1);

                long n = System.currentTimeMillis();
                long expiration = expiryTicks;

                canShow = n > expiration;

                if (canShow)
                {
                    // Check expiration count
                    int activityCount = 0;

                    SharedPreferences preferences = activity.getSharedPreferences("com.mivorio.dev265723.app277530.interstitial", Context.MODE_PRIVATE);

                    if (preferences != null)
                    {
                        // -1 when no count was saved; a fresh count is drawn and used on this same
                        // call.
                        activityCount = preferences.getInt("interstitialAdEventCount", -1);

                        if (activityCount == -1)
                        {
                            activityCount = resetEventCount(activity);
                        }
                    }

                    // A count of 3 skips three eligible calls (saving 2, 1, 0), and the ad shows
                    // on the fourth.
                    boolean skip = activityCount > 0;

                    if (skip)
                    {
                        activityCount -= 1;

                        saveActivityCount(activity, activityCount);
                    }

                    if (skip)
                    {
                        canShow = false;
                    }

                    if (canShow && canDisplay(activity))
                    {
                        show();

                        // Reset hold time
                        long futureTicks = System.currentTimeMillis() + (10 * 60 * 1000);

                        SharedPreferences p = activity.getSharedPreferences("com.mivorio.dev265723.app277530.interstitial", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = p.edit();
                        editor.putLong("interstitialAdExpiration", futureTicks);
                        editor.commit();

                        resetEventCount(activity);
                    }
                    else
                    {
                        result = false;
                    }
                }
                else
                {
                    result = false;
                }
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }

        return result;
    }
}
