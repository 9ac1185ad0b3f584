/*
 * Holds the view passed to attach and animates its vertical offset; before attach, hide and show
 * do nothing.
 */
package com.wellaren.activity;

import android.view.View;

/**
 * Slides MainActivity's bottom bar out of sight and back.
 */
public class BottomBarController {
    public View bottomBar;

    public void attach(View bottomBar) {
        this.bottomBar = bottomBar;
    }

    public void hide() {
        // Moving down by its own height puts the bar just out of sight below where it rests.
        if (bottomBar != null)
            bottomBar.animate().translationY(bottomBar.getHeight());
    }

    public void show() {
        if (bottomBar != null)
            bottomBar.animate().translationY(0);
    }
}
