// Stand-in for the shrunk Facebook app-events logger (the SDK is not served): logs each event.
package com.facebook.a;

import android.content.Context;
import android.util.Log;

public class a_2 {
    public static a_2 c(Context context) {
        return new a_2();
    }

    public void a(String event) {
        Log.i("FacebookEvents", event);
    }
}
