// Stand-in for the Facebook SDK entry point (the SDK is not served): logs, nothing more.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "initialised");
    }
}
