/*
 * Receives the start, end and repeat events of an animation; each callback is empty, so attaching
 * it changes nothing about the animation.
 */
package com.mivorio.dev265723.app277530;

import android.view.animation.Animation;

/**
 * Listens to the fade animation of a SlidingPanel.
 */
final class PanelAnimationListener implements Animation.AnimationListener
{
    final SlidingPanel panel;

    PanelAnimationListener(SlidingPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
