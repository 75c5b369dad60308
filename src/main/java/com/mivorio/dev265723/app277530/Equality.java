package com.mivorio.dev265723.app277530;

/**
 * Static helper class detailing different methods of equality check.
 */
public final class Equality {
    public static boolean areLongsEqual(long a, long b)
    {
        return a == b;
    }

    public static boolean areEqual(Object a, Object b)
    {
        // Two nulls are equal; a null and a non-null never are.
        return (a == null) ? (b == null) : (a.equals(b) == true);
    }
}
