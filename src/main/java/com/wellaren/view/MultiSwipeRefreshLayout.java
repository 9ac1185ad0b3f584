package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts a refresh only when none of the children given to
 * setSwipeableChildren can still scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public int[] swipeableChildIds;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildIds == null)
            return super.canChildScrollUp();
        for (int id : swipeableChildIds) {
            View child = findViewById(id);
            if (child != null && child.canScrollVertically(-1))
                return true;
        }
        return false;
    }
}
