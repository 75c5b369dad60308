package com.mivorio.dev265723.app277530;

/**
 * Enum providing detection and values for each target app store
 */
public enum AppStore
{
    /**
     * Distribution on the Google Play store
     */
    GOOGLE_PLAY(0),

    /**
     * Distribution on the Amazon App Store
     */
    AMAZON_APP_STORE(1);

    /**
     * Code 0 marks the store that detect() picks.
     */
    private final int storeCode;

    private AppStore(final int storeCode)
    {
        this.storeCode = storeCode;
    }

    /**
     * Static method to detect the target store. Can only respond with one store. 
     * @return - The target app store
     */
    public static AppStore detect()
    {
        if (GOOGLE_PLAY.storeCode == 0)
        {
            return GOOGLE_PLAY;
        }
        if (AMAZON_APP_STORE.storeCode == 0)
        {
            return AMAZON_APP_STORE;
        }
        // Create a safe fall through
        else
        {
            return GOOGLE_PLAY;
        }
    }
}
