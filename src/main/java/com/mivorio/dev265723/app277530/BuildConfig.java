package com.mivorio.dev265723.app277530;

/**
 * Build settings of the app, as an Android build would generate them.
 */
public final class BuildConfig
{
    public static final boolean DEBUG = false;
}
