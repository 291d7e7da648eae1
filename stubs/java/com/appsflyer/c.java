// Stand-in for the shrunk AppsFlyer tracking class (the SDK is not served): logs each event.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class c {
    public static void a(Context context) {
        Log.i("AppsFlyer", "started");
    }

    public static void a(Context context, String event, Map<String, Object> values) {
        Log.i("AppsFlyer", event + " " + values);
    }
}
