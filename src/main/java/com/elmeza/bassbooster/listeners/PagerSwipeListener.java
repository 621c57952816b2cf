package com.elmeza.bassbooster.listeners;

import android.view.View;

/** Lets a page stop the pager from swiping while one of its controls is touched. */
public interface PagerSwipeListener {
    void swipe_off(View view);
}
