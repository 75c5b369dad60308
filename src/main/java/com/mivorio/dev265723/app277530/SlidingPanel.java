package com.mivorio.dev265723.app277530;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean isOpen = false;
    private Animation fadeAnimation = null;
    
    Animation.AnimationListener animationListener = new PanelAnimationListener(this);

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        final String tag = "SlidingPanel";
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of R.styleable.SlidingPanel. When it is unset, the
        // value falls back to 300, the same as the field default.
        duration = attributes.getInt(0, 300);
        // The TypedArray must not be read after recycle().
        attributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        
        final String dbgMsg = tag + " construct isOpen: " + this.isOpen;
        
    }

}
