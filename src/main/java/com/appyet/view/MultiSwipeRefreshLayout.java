/*
 * Allows a pull-to-refresh when any shown registered child is already at its top. Without
 * registered children it falls back to the standard check.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull starts only when none of the given children can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call after the children exist. An id that is not found leaves a null entry, which
     * canChildScrollUp skips.
     */
    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null) {
            for (View view : swipeableChildren) {
                // canScrollVertically(-1) returning false means the child is at its top, so the
                // first shown child there allows the refresh. Hidden children are ignored.
                if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                    return false;
                }
            }
            return true;
        }
        return super.canChildScrollUp();
    }
}
