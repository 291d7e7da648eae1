// Stand-in for the shrunk analytics tracker (Play services are not served): logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class j {
    /** Sends the hit. */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", hit.toString());
    }
}
