package com.lorlelio.vcom.android.controlpanel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The control panel's selector pages. Swiping between pages can be switched off
 * (pref_enable_page_swiping); the arrows, dots and deskset still change the page through
 * setCurrentItem.
 */
public class ControlPanelViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public ControlPanelViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    // With paging off the pager neither takes touches from its pages nor handles them itself.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
