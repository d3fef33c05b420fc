/*
 * A ListView that passes each touch event to a ScrollTracker before normal dispatch. Its callbacks
 * are set through setScrollViewCallbacks.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ObservableListView extends ListView {
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker sees each event first, including the ones the list itself then consumes.
        tracker.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
