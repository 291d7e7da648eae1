/*
 * Handles each intent on the IntentService worker thread, one at a time. The "otp" extra goes to
 * OtpVerifyTask, with this service acting as both its context and its callback.
 */
package com.valdato.grow.self.services;

import android.app.IntentService;
import android.content.Intent;

import com.valdato.grow.self.tasks.OtpVerifyTask;

/**
 * Verifies the OTP that OTPActivity passes as the "otp" extra, and tells OTPActivity to finish
 * once it is accepted.
 */
public class HttpService extends IntentService {

    public HttpService() {
        super(HttpService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new OtpVerifyTask(this, intent.getStringExtra("otp"), this).execute(new String[0]);
    }

    public void onOtpVerified() {
        // Any receiver registered for this action string gets the broadcast.
        sendBroadcast(new Intent("FINISH_SMS_ACTIVITY"));
    }
}
