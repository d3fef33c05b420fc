/*
 * Records where a gesture began and, when it ends, tells the callbacks which way the content
 * moved.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Turns a touch gesture into the callbacks' down and up-or-cancel events. */
class ScrollTracker {
    ObservableScrollViewCallbacks callbacks;
    private float downY;

    void onTouchEvent(MotionEvent ev) {
        // With no callbacks set, not even downY is recorded.
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Down at y 300 and up at y 100 gives 200, so UP; an equal y gives STOP.
                float moved = downY - ev.getY();
                callbacks.onUpOrCancelMotionEvent(moved > 0 ? ScrollState.UP : moved < 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
        }
    }
}
