// Stand-in for the shrunk push-messaging client (Play services are not served): hands out a new
// registration id for this app and sender.
package com.google.android.gms.b;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class b_2 {
    private final Context context;

    private b_2(Context context) {
        this.context = context;
    }

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    /** Registers this app with the senders and returns its registration id. */
    public String a(String... senderIds) throws IOException {
        return context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
