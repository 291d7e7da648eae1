package com.valdato.grow.self.PushNotification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valdato.grow.self.Activity.SplashActivity;
import com.valdato.grow.self.R;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GCMBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GCMIntentService extends IntentService {
    NotificationManager notificationManager;

    /**
     * The name labels the worker thread on which onHandleIntent runs, one intent at a time.
     */
    public GCMIntentService() {
        super(GCMIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();


        Log.d("I am called", "Push ");

        // Only a non-empty message_body produces a notification. Other payloads are dropped, but
        // the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            String messageBody = extras.getString("message_body");

            if (messageBody != null && messageBody.length() > 0)
                showNotification(messageBody);

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String messageBody) {
        Log.d("I am called", "Notification ");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with no flags, so every notification opens SplashActivity through the
        // same pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(
                        this)
                        .setSmallIcon(R.drawable.grow_push)
                        .setContentTitle("GROW")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messageBody))
                        .setContentText(messageBody)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // The id is fixed at 1000, so each new message replaces the previous notification instead
        // of stacking.
        notificationManager.notify(1000, mBuilder.build());
    }
}
