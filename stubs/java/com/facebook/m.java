// Stand-in for the shrunk Facebook SDK initialiser (the SDK is not served): logs, nothing more.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class m {
    public static void a(Context context) {
        Log.i("FacebookSdk", "initialised");
    }
}
