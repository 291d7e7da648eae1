/*
 * Registration screen. On creation it checks for Google Play Services, reuses a stored GCM
 * registration id or starts GcmRegisterTask to fetch one, and wires a link to LoginActivity.
 * GcmRegisterTask reads and writes the gcm and gcmRegistrationId fields and calls
 * checkPlayServices and saveRegistrationId, so those members are package-visible.
 * onRegisterButtonClicked checks connectivity, validates the name and phone, stores the phone in
 * AppState and then starts RegisterTask with the current registration id.
 */
package com.valdato.grow.self.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.c;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdato.grow.self.Model.ConnectionDetector;
import com.valdato.grow.self.R;
import com.valdato.grow.self.state.AppState;
import com.valdato.grow.self.tasks.RegisterTask;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity {

    private TextView loginLink;
    /**
     * Stays null if Play Services is unavailable at creation and is empty when no id is stored.
     * GcmRegisterTask overwrites it from its background thread.
     */
    String gcmRegistrationId;
    GoogleCloudMessaging gcm;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_register);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("register_screen_opened", true);
        c.a(getApplicationContext(), "register_screen_opened", eventValue);

        // When Play Services is missing, gcm stays null and no registration task starts. By then
        // checkPlayServices has already shown a dialog or finished the activity.
        if(checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            gcmRegistrationId = getGcmPreferences().getString("PREF_GCM_REG_ID", "");

            // Once GcmRegisterTask has saved the id, later launches find it here and skip
            // registration.
            if(TextUtils.isEmpty(gcmRegistrationId)) {
                new GcmRegisterTask(this).execute(new Void[0]);
            } else {
                Log.d("Already Registered", gcmRegistrationId);
            }
        }

        loginLink = (TextView) findViewById(R.id.textLogin);
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                // finish removes this screen, so Back from the login screen does not return here.
                finish();
            }
        });
    }



    /**
     * Returns true only for a zero status. Any other code returns false, after either a
     * recoverable-error dialog with request code 100 or a toast followed by finish().
     */
    final boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // 0 means Google Play Services are available
        if(resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 100).show();
            else {
                Toast.makeText(getApplicationContext(), "Google Play Service is not installed", Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Lazily caches the "myPref" preferences file, which is separate from the "myPref.Grow" file
     * that other screens use for user tokens.
     */
    private SharedPreferences getGcmPreferences() {
        if(prefs == null) {
            prefs = getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
        }
        return prefs;
    }

    public void saveRegistrationId(String regId) {
        SharedPreferences.Editor editor = getGcmPreferences().edit();
        editor.putString("PREF_GCM_REG_ID", regId);
        // commit writes synchronously, so the id is stored before this method returns.
        editor.commit();
    }




    // Click event handler for register button
    public void onRegisterButtonClicked(View v) {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        // Check for Internet Connection
        if (!cd.isConnectingToInternet()) {
            // Internet Connection is not present
            cd.showAlertDialog(RegisterActivity.this, "No Internet Connection",
                    "You don't have an internet connection.", false);
            // Stop execution of this method
            return;
        } else {
            // Both inputs are trimmed first, so surrounding spaces neither fail the name pattern
            // nor count toward its length.
            final String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
            final String phone = ((EditText) findViewById(R.id.phone)).getText().toString().trim();

            // Name may contain only letters and whitespace
            String regEx = "^[a-zA-Z\\s]*$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(name);


            // Checks run in order and stop at the first failure: blank name, name pattern plus
            // minimum length, blank phone, then Patterns.PHONE. For example, "Al" passes the name
            // checks, while "A" and "J3" both give "Invalid Name".
            if(name.matches("")) {
                Toast.makeText(getApplicationContext(), "Name cannot be blank", Toast.LENGTH_SHORT).show();

            } else if (m.matches() && name.length()>= 2) {

                if(phone.matches("")) {
                    Toast.makeText(getApplicationContext(), "Phone number cannot be blank", Toast.LENGTH_SHORT).show();

                } else if (!Patterns.PHONE.matcher(phone).matches()) {
                    Toast.makeText(getApplicationContext(), "Invalid Number", Toast.LENGTH_SHORT).show();

                } else {
                    // The phone is stored in AppState and in userPrefs before the task starts.
                    AppState.phone = phone;
                    AppState.userPrefs.setPhone(phone);
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus returns null when no view has focus, hence the guard before
                    // reading its window token.
                    if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                    AppEventsLogger.newLogger(this).logEvent("Registered");

                    // Passes the registration id as it stands at click time. It may still be empty
                    // or null if GcmRegisterTask has not finished.
                    RegisterTask r = new RegisterTask(RegisterActivity.this, name, phone, gcmRegistrationId, RegisterActivity.this);
                    r.execute(new String[0]);
                }
            } else  {
                Toast.makeText(getApplicationContext(), "Invalid Name", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
