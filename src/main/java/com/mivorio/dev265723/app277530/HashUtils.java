package com.mivorio.dev265723.app277530;

import java.lang.reflect.Array;

public final class HashUtils
{
    /**
     * Combines a hash value with the hash of an object using the
     * combination scheme of "hashCode * 37". Arrays and Null values
     * are properly handled.
     *
     * @param hash The hash code to combine with.
     * @param val The value to combine with the hash code.
     *
     * @return The combined hash code.
     */
    public static int combineHash(int hash, Object val)
    {
        if (val == null)
        {
            hash = 37 * hash + 0;
        }
        else
            if (val.getClass().isArray() == false)
            {
                hash = 37 * hash + val.hashCode();
            }
            else
            {
                for (int idx = 0, n = Array.getLength(val); idx < n; idx++)
                {
                    hash = HashUtils.combineHash(hash, Array.get(val, idx));
                }
            }

        return hash;
    }
}
