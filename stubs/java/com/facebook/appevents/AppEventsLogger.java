// Stand-in for the Facebook app-events logger (the SDK is not served): logs each event.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String event) {
        Log.i("FacebookEvents", event);
    }

    public static void activateApp(Context context) {
        Log.i("FacebookEvents", "activated");
    }

    public static void deactivateApp(Context context) {
        Log.i("FacebookEvents", "deactivated");
    }
}
