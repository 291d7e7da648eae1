// Stand-in for the analytics tracker (Play services are not served): logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    /** Sends the hit. */
    public void send(Map<String, String> hit) {
        // Only logs; nothing is dispatched.
        Log.i("Analytics", hit.toString());
    }
}
