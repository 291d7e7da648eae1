/*
 * Sends the user's profile (weight, height, gender, age, diet and exercise level) to the server as
 * a form-encoded PUT, authenticated with the session headers LoginTask stored in myPref.Grow. The
 * values are copied from AppState.userPrefs when the task is constructed, and the request runs in
 * updateProfile on a background thread. A 200 reply with code 1000 calls back into MainActivity on
 * the UI thread, and any other code shows a toast. Non-200 replies and exceptions are only logged,
 * and the post-execute step does nothing further.
 */
package com.valdato.grow.self.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valdato.grow.self.Activity.MainActivity;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.state.AppState;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ProfileUpdateTask extends AsyncTask <String,Void,String> {

    private Context context;
    private String status= "Fail";
    private HttpResponse response;
    private SharedPreferences prefs;
    private Url urls= new Url();
    private String age;
    private String weight;
    private String height;
    private String dietPreference;
    private String exerciseLevel;
    private String uid;
    private String gender;
    Activity activity;


    /**
     * The profile is read here on the caller's thread, so edits made to AppState.userPrefs after
     * construction are not sent; numbers are turned into strings, for example a weight of 70
     * becomes "70".
     */
    public ProfileUpdateTask(Context context, Activity activity)
    {
        this.context =context;
        this.weight = Integer.toString(AppState.userPrefs.getWeight());
        this.height = Integer.toString(AppState.userPrefs.getHeight());
        this.gender = AppState.userPrefs.getGender();
        this.uid = AppState.userPrefs.getUid();
        this.age= Integer.toString(AppState.userPrefs.getAge());
        this.dietPreference = AppState.userPrefs.getDiet();
        this.exerciseLevel = AppState.userPrefs.getExercise();
        // activity must be a MainActivity, because a success reply casts it to call
        // onProfileUpdated.
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        updateProfile(params);

        return null;
    }

    protected String updateProfile(String... params) {

        Log.d("Request initiated", "Initiated");

        prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);
        List<NameValuePair> profileParams = new ArrayList<NameValuePair>();

        profileParams.add(new BasicNameValuePair("weight", this.weight));
        // The server field names are diet_prefer and exercise_level, which differ from the Java
        // field names.
        profileParams.add(new BasicNameValuePair("diet_prefer", this.dietPreference));
        profileParams.add(new BasicNameValuePair("height", this.height));
        profileParams.add(new BasicNameValuePair("gender", this.gender));
        profileParams.add(new BasicNameValuePair("age", this.age));
        profileParams.add(new BasicNameValuePair("exercise_level", this.exerciseLevel));

        HttpClient client = new DefaultHttpClient();
        HttpPut put = new HttpPut(urls.getSetUserProfileUrl());

        put.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        put.setHeader("Access-Token", prefs.getString("AccessToken", null));
        put.setHeader("Client", prefs.getString("ClientToken", null));
        put.setHeader("Expiry", prefs.getString("Expiry", null));
        // Uid is read again from AppState.userPrefs at send time rather than taken from the uid
        // field copied in the constructor.
        put.setHeader("Uid", AppState.userPrefs.getUid());

        Log.i("httput params", profileParams.toString());

        try {
            // Unlike the other tasks, no charset is passed here, so the entity uses
            // UrlEncodedFormEntity's default encoding.
            put.setEntity(new UrlEncodedFormEntity(profileParams));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {

            // Any failure, including a missing code key in the reply, goes to the catch below and
            // produces only a log entry.
            response = client.execute(put);
            Log.d("response chat request", "called");

            response.getEntity();
            Log.d("Status Code", String.valueOf(response.getStatusLine().getStatusCode()));
            if (response.getStatusLine().getStatusCode() == 200) {

                String responseString = EntityUtils.toString(response.getEntity());
                JSONObject jsonResponse = new JSONObject(responseString);

                Log.i("Succcess response: ", jsonResponse.toString());

                if(jsonResponse.getString("code").equals("1000")) {

                    // onProfileUpdated belongs to the activity, so it is posted to the UI thread
                    // instead of being called from this background thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)activity).onProfileUpdated();
                        }
                    });

                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Oops something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e.getMessage()));
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        handleUpdateResult(s);

    }

    /**
     * No further work happens here, because every outcome was already handled inside
     * updateProfile.
     */
    protected void handleUpdateResult(String result) {
        super.onPostExecute(result);

    }



}
