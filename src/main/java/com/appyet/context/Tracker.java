package com.appyet.context;

import android.util.Log;

/** Analytics stand-in: screen views are only logged. */
public class Tracker {
    public void trackView(String name) {
        Log.i("Tracker", "view " + name);
    }
}
