package com.lorlelio.vcom.android.controlpanel.selectormodification;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The add-selector wizard's pages. With the swipe locked the user cannot swipe between pages;
 * the wizard still moves on through setCurrentItem.
 */
public class AddSelectorViewPager extends ViewPager {

    private boolean mSwipeLocked = false;

    public AddSelectorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean locked) {
        mSwipeLocked = locked;
    }

    // While locked the pager neither takes touches from its pages nor handles them itself.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !mSwipeLocked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mSwipeLocked && super.onTouchEvent(event);
    }
}
