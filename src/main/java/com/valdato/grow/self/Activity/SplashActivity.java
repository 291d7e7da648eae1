/*
 * Launch screen. On the first launch of an install it clears the "myPref.Grow" preferences, then
 * checks for a network connection and, if one exists, waits one second before routing the user.
 * navigateToNextScreen first requires camera and storage permissions through checkPermissions; if
 * any are missing it requests them with code 124 and returns. onRequestPermissionsResult calls
 * navigateToNextScreen again once all three are granted. Routing goes to RegisterActivity when no
 * Uid is stored, and otherwise to MainActivity or OTPActivity depending on AppState's verified
 * flag.
 */
package com.valdato.grow.self.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.c;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.valdato.grow.self.Model.ConnectionDetector;
import com.valdato.grow.self.R;
import com.valdato.grow.self.state.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity {

    private SharedPreferences userPrefs;
    private Intent nextIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_splash);

        AppEventsLogger.newLogger(this).logEvent("App opened");
        Log.i("TAG", "splash activity opened");
        // The flag lives in its own preferences file, so clearing "myPref.Grow" does not reset it.
        // Because the flag defaults to true, only the first launch wipes the user data.
        SharedPreferences firstTime = getSharedPreferences("myPref.grow.firstTime", Context.MODE_PRIVATE);
        if (firstTime.getBoolean("isFirstTime", true)) {
            getApplicationContext().getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE)
                    .edit().clear().commit();
            // The clear is committed before the flag flips, so an interruption between the two
            // repeats the clear on the next launch rather than skipping it.
            firstTime.edit().putBoolean("isFirstTime", false).commit();
        }
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        // Without a connection only the dialog appears and no navigation is scheduled, so the
        // splash stays until the user leaves.
        if (!cd.isConnectingToInternet()) {
            // no connection
            cd.showAlertDialog(SplashActivity.this, "No Internet Connection",
                    "You don't have an internet connection.", false);
        } else {
            // connection available

            scheduleNextScreen();

            c.a(getApplicationContext());
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("splash_screen_opened", true);
            c.a(getApplicationContext(), "splash_screen_opened", eventValue);
        }
    }

    public void scheduleNextScreen(){
        // The Handler binds to the calling thread's looper, here the main thread from onCreate, so
        // the runnable runs on the UI thread after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateToNextScreen();
            }
        }, 1000L);
    }

    public void navigateToNextScreen(){
        // A false result means a permission dialog or request is pending; navigation resumes from
        // onRequestPermissionsResult, or the activity finishes.
        if (checkPermissions()) {
            userPrefs = getApplicationContext().getSharedPreferences("myPref.Grow", MODE_PRIVATE);
            // A missing Uid marks a new user. The Uid is read from preferences here, but the
            // verified flag below comes from AppState.userPrefs.
            if(userPrefs.getString("Uid", null) == null) {
                nextIntent =  new Intent(getApplicationContext(),
                        RegisterActivity.class);

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("user", "first_time");
                c.a(getApplicationContext(), "user_type", eventValue);
            } else {

                if(AppState.userPrefs.isVerified()) {
                    nextIntent = new Intent(getApplicationContext(),
                            MainActivity.class);
                } else {
                    nextIntent = new Intent(getApplicationContext(), OTPActivity.class);
                }

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("user", "returning");
                c.a(getApplicationContext(), "user_type", eventValue);
            }

            startActivity(nextIntent);
            // finish keeps the splash off the back stack.
            finish();
        }
    }

    private Boolean checkPermissions() {
        // Declared final so the dialog listener below can capture it.
        final List<String> permissionsNeeded = new ArrayList<String>();
        List<String> permissionDeniedList = new ArrayList<String>();

        // Every missing permission goes into permissionsNeeded. Those whose rationale check is
        // false also get a readable label in permissionDeniedList.
        if (!addPermissionIfMissing(permissionsNeeded, android.Manifest.permission.CAMERA))
            permissionDeniedList.add("Use Camera");

        if (!addPermissionIfMissing(permissionsNeeded, android.Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionDeniedList.add("Read External Storage");
        if (!addPermissionIfMissing(permissionsNeeded, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionDeniedList.add("Write External Storage");

        if (permissionsNeeded.size() > 0) {
            if (permissionDeniedList.size() > 0) {
                // Labels are joined with ", ". For example, if camera and write storage are both
                // listed, the message is "You need to grant access to Use Camera, Write External
                // Storage".
                String message = "You need to grant access to " + permissionDeniedList.get(0);
                for (int i = 1; i < permissionDeniedList.size(); i++)
                    message = message + ", " + permissionDeniedList.get(i);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SplashActivity.this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 124);
                    }
                });
                return false;
            } else {
                // Every missing permission here had a true rationale flag, so the system request
                // is made directly without the explanatory dialog.
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 124);
                return false;
            }
        }

        // Reached only when all three permissions are already granted.
        return true;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Like a denial, a refusal closes the splash.
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Adds the permission when it is not granted. Returns false only when it is missing and the
     * rationale check is false; a granted permission always gives true.
     */
    private boolean addPermissionIfMissing(List<String> permissionsList, String permission) {
        // Granted permissions are never added, so a true return alone does not tell whether
        // anything was added.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 124:
                // Pre-filling all three as granted means any permission left out of the request,
                // because it was already granted, still counts as granted below.
                Map<String, Integer> permissionResults = new HashMap<String, Integer>();
                permissionResults.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                permissionResults.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                permissionResults.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // grantResults[i] is the outcome for permissions[i]; each reply overwrites its
                // default.
                for (int i = 0; i < permissions.length; i++)
                    permissionResults.put(permissions[i], grantResults[i]);

                if (permissionResults.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && permissionResults.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && permissionResults.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Re-entering navigateToNextScreen re-runs checkPermissions, which now passes
                    // and goes on to routing.
                    navigateToNextScreen();
                } else {
                    Toast.makeText(this, "You have not granted required location permissions", Toast.LENGTH_LONG).show();
                    // A single denial is enough to end the splash.
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
