package com.mivorio.dev265723.app277530;

/**
 * The way a list scrolls when an ad is displayed into it.
 */
public enum ScrollDirection
{
    UP, DOWN
}
