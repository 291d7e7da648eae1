/*
 * Fetches a GCM registration id off the UI thread for the owning RegisterActivity. register fills
 * the activity's gcm and gcmRegistrationId fields, and onPostExecute passes the returned id to
 * handleRegistrationId, which saves it through saveRegistrationId.
 */
package com.valdato.grow.self.Activity;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class GcmRegisterTask extends AsyncTask {

    final RegisterActivity activity;

    GcmRegisterTask(RegisterActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return register((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleRegistrationId((String) result);
    }

    protected String register(Void... param) {
        if (activity.gcm == null) {
            if(activity.checkPlayServices()) {
                activity.gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            }
        }
        try {
            // On IOException the field keeps whatever value it already held, and register returns
            // that value unchanged.
            activity.gcmRegistrationId = activity.gcm.register("YOUR_GCM_SENDER_ID");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return activity.gcmRegistrationId;
    }

    protected void handleRegistrationId(String s) {
        // Null means no id is available, so nothing is saved.
        if (s != null) {
            Log.d("registered with GCM : s", s);
            activity.saveRegistrationId(s);
        }
    }
}
