// Stand-in for the push-messaging client (Play services are not served): hands out a new
// registration id for this app and sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Registers this app with the senders and returns its registration id. */
    public String register(String... senderIds) throws IOException {
        // Builds a new random id on each call without any network call, so it never throws
        // IOException.
        return context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
