package com.elmeza.bassbooster.widget;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Pages shrink and fade as they leave the centre, and pages beyond a neighbour are hidden. */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.abs(position);
        if (distance > 1) {
            page.setAlpha(0f);
            return;
        }
        float scale = 1 - (1 - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1 - (1 - MIN_ALPHA) * distance);
    }
}
