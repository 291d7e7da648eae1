/*
 * Runs the one-time-password step after login. Unless the user is already verified, it requests a
 * code for the saved phone number and waits. An entered code goes to HttpService, and the screen
 * moves to MainActivity only when a FINISH_SMS_ACTIVITY broadcast reaches the receiver or the user
 * takes the skip link. A static reference to the live instance is kept while it waits.
 */
package com.valdato.grow.self.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.c;
import com.valdato.grow.self.Model.ConnectionDetector;
import com.valdato.grow.self.R;
import com.valdato.grow.self.tasks.OtpRequestTask;
import com.valdato.grow.self.services.HttpService;
import com.valdato.grow.self.state.AppState;

import java.util.HashMap;
import java.util.Map;

public class OTPActivity extends Activity {
    private EditText otpInput;
    private Button resendButton;
    String phoneNumber = "";
    /**
     * Set only after the verified check passes, and cleared in onDestroy.
     */
    private static OTPActivity instance;
/**
 * Registered only for FINISH_SMS_ACTIVITY; any such broadcast opens MainActivity and closes this
 * screen, whatever extras the intent carries.
 */
private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mainIntent = new Intent(OTPActivity.this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        finish();
    }
};
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when it still refers to this activity, so a newer instance that has already
        // replaced it is kept.
        if (instance == this) instance = null;
        // A verified user leaves onCreate before the receiver is registered.
        if (otpInput != null) unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        ((TextView) findViewById(R.id.skip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Map<String, Object> mapEvent = new HashMap<>();
                mapEvent.put("otp", "skipped");
                c.a(getApplicationContext(), "otp", mapEvent);

                startActivity(new Intent(OTPActivity.this, MainActivity.class));
                finish();
            }
        });

        Log.i("isVerfied", "" + AppState.userPrefs.isVerified());

        // Returning here skips the code request, the receiver registration and the analytics
        // event.
        if (AppState.userPrefs.isVerified()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        resendButton = (Button) findViewById(R.id.resendOTP);
        instance = this;
        getIntent();
        phoneNumber = AppState.userPrefs.getPhone();
        otpInput = (EditText)findViewById(R.id.optText);
        // A code is requested as soon as the screen opens; resendOTP repeats the same request with
        // the same stored number.
        new OtpRequestTask(this, this, phoneNumber).execute();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FINISH_SMS_ACTIVITY");
        registerReceiver(receiver, intentFilter);

        final Map<String, Object> mapEvent = new HashMap<>();
        mapEvent.put("otp_screen_opened", true);
        c.a(getApplicationContext(), "otp_screen_opened", mapEvent);
    }

    public void otpVerification(View view){
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.isConnectingToInternet()) {
            final String otp = otpInput.getText().toString();
            // Only empty input is rejected; the code's length and characters are not checked
            // before it goes to HttpService under the otp extra.
            if (!otp.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Verifying OTP", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.putExtra("otp", otp);
                startService(intent);
            }
            else {
                Toast.makeText(getApplicationContext(), "Please enter the OTP", Toast.LENGTH_SHORT).show();
            }
        }else{
            cd.showAlertDialog(this,"No Internet Connection", "You don't have an internet connection.",false);
        }
    }

    public void resendOTP(View view) {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.isConnectingToInternet()) {
            // INVISIBLE hides the button but keeps its space in the layout; nothing in this class
            // makes it visible again.
            resendButton.setVisibility(View.INVISIBLE);
            Log.i("phone", phoneNumber);
            new OtpRequestTask(this, this, phoneNumber).execute();
        }else{
            cd.showAlertDialog(this,"No Internet Connection", "You don't have an internet connection.",false);
        }
    }
}
