package com.lorlelio.vcom.android.controlpanel.selectormodification;

import android.content.Context;
import android.util.AttributeSet;

import com.lorlelio.vcom.android.controlpanel.ControlPanelViewPager;

/**
 * The add-selector wizard's pages. With the swipe locked the user cannot swipe between pages;
 * the wizard still moves on through setCurrentItem.
 */
public class AddSelectorViewPager extends ControlPanelViewPager {

    public AddSelectorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean locked) {
        setPagingEnabled(!locked);
    }
}
