/*
 * A RecyclerView that feeds each touch event to a ScrollTracker before normal dispatch, so the
 * callbacks set through setScrollViewCallbacks hear of touch-down and of the gesture's end. For a
 * row's context menu it records an AdapterContextMenuInfo built from that row, and
 * getContextMenuInfo hands it back.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {
    private final ScrollTracker tracker = new ScrollTracker();
    private ContextMenu.ContextMenuInfo contextMenuInfo;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker sees the event first, even one the list goes on to consume for scrolling.
        tracker.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** A row's context menu gets the row's adapter position, as a list view's would. */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, getAdapter().getItemId(position));
        return super.showContextMenuForChild(originalView);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Stays as set by the latest showContextMenuForChild call; null before any.
        return contextMenuInfo;
    }
}
