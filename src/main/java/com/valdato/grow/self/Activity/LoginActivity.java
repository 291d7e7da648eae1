/*
 * Collects a phone number and starts the login request. On creation it signs out of the Firebase
 * login reference, reads the stored GCM registration id and links the sign-up text to
 * RegisterActivity. The login handler checks connectivity and validates the number. It then stores
 * the number in AppState and hands it, with the registration id, to LoginTask.
 */
package com.valdato.grow.self.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.c;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.client.Firebase;
import com.valdato.grow.self.Model.ConnectionDetector;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.R;
import com.valdato.grow.self.tasks.LoginTask;
import com.valdato.grow.self.state.AppState;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {
    private TextView signupText;
    private Firebase loginRef;
    private String gcmRegId;
    private Url url = new Url();
    private SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        setContentView(R.layout.activity_login);
        // Read from the myPref file, not the myPref.Grow file that IssueActivity uses; an absent
        // id becomes an empty string, never null.
        gcmRegId = getPrefs().getString("PREF_GCM_REG_ID", "");
        loginRef = new Firebase(url.getLoginFireUrl());
        // Clears any earlier Firebase session, so this screen always starts signed out.
        loginRef.unauth();

        signupText = (TextView) findViewById(R.id.textSignup);
        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(i);
                finish();
            }
        });

        final Map<String, Object> mapEvent = new HashMap<>();
        mapEvent.put("login_screen_opened", true);
        c.a(getApplicationContext(), "login_screen_opened", mapEvent);
    }

    /**
     * Opens the preferences file on first call and caches it in prefs.
     */
    private SharedPreferences getPrefs(){
        if (prefs ==null){
            prefs = getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
        }
        return prefs;
    }

    public void onLoginButtonClicked(View view){
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.isConnectingToInternet()) {
            String phone = ((TextView)findViewById(R.id.phone)).getText().toString();

            // Checks run in order: blank, then exactly ten characters, then the platform phone
            // pattern. Length counts every character, so +919876543210 (13 characters) is rejected
            // at the second check.
            if (phone.matches("")) {
                Toast.makeText(getApplicationContext(), "Phone number cannot be blank", Toast.LENGTH_SHORT).show();
            } else if (phone.length()!=10){
                Toast.makeText(getApplicationContext(), "Phone number invalid", Toast.LENGTH_SHORT).show();
            } else if (!android.util.Patterns.PHONE.matcher(phone).matches()) {
                Toast.makeText(getApplicationContext(), "Invalid phone number", Toast.LENGTH_SHORT).show();
            } else {
                // Stored both in the static AppState field and in userPrefs, where OTPActivity
                // reads it back with getPhone.
                AppState.phone = phone;
                AppState.userPrefs.setPhone(phone);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                AppEventsLogger.newLogger(this).logEvent("Logged In");
                // Passes this activity twice, as context and as activity, with the phone and the
                // possibly empty registration id.
                new LoginTask(this,phone,this,gcmRegId).execute();
            }
        }else{
            cd.showAlertDialog(this,"No Internet Connection", "You don't have an internet connection.",false);
        }
    }
}
