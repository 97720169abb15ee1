/*
 * Shows a SlidingPanel when its animation begins.
 */
package com.gartefen.Kiyosaki;

import android.view.View;
import android.view.animation.Animation;

/** Makes the SlidingPanel visible as its fade-in animation starts. */
class PanelAnimationListener implements Animation.AnimationListener {
    private final SlidingPanel panel;

    PanelAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // This is done at the start, not the end, because a view that is not VISIBLE is not drawn
        // and the fade would not be seen.
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
