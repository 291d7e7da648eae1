/*
 * Logs a user in by mobile number and device id in two stages: a form POST to the login endpoint
 * on a background thread, then a Firebase custom-token sign-in on the main thread. On a 200 reply
 * the background step stores the four session headers and the user's name and ids in the
 * myPref.Grow preferences, where the other tasks read AccessToken, ClientToken and Expiry back for
 * their own request headers. The two stages share state only through fields, chiefly response and
 * jwtToken, so handleLoginResult depends on requestLogin having filled them first. A successful
 * Firebase sign-in starts ActiveRoomTask, and each outcome passes a login event map to
 * com.appsflyer.c.a.
 */
package com.valdato.grow.self.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.state.AppState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask <String,Void,String> {
    Context context;
    private String jwtToken;
    private String accessToken;
    private String clientToken;
    private String expiry;
    private String userName;
    private String loginStatus= "Fail";
    /**
     * Set by requestLogin on the background thread and read by handleLoginResult on the main
     * thread; it stays null when the request throws before a reply arrives.
     */
    private HttpResponse response;
    private String mobileNumber;
    private Url urls = new Url();
    private JSONObject responseJson;
    private SharedPreferences prefs;
    ProgressDialog progressDialog;
    Activity activity;
    private String deviceId;

    public LoginTask(Context context, String mobileNumber, Activity activity, String deviceId)
    {
        this.context =context;
        this.mobileNumber = mobileNumber;
        this.activity = activity;
        this.deviceId=deviceId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Built and shown here because onPreExecute runs on the main thread before the request
        // starts; setting cancelable to false keeps back presses and outside taps from closing it
        // while login is in flight.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Logging ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected String doInBackground(String... arg0) {

       // requestLogin always returns null and the value is dropped, so onPostExecute receives null
       // and judges success from the response field instead.
       requestLogin(arg0);

       return null;

    }

    protected String requestLogin(String... arg0) {

        Log.d("Phone inside login", this.mobileNumber);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The form carries only these two fields, URL-encoded as UTF-8 to match the charset in the
        // Content-Type header.
        params.add(new BasicNameValuePair("mobile_number", this.mobileNumber));
        params.add(new BasicNameValuePair("device_id",deviceId));

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(urls.getLoginSystemUrl());

        post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // execute blocks this background thread until the reply arrives; an IOException here
            // leaves response null.
            response = client.execute(post);
            HttpEntity resEntity = response.getEntity();
            Log.d("Status Code",String.valueOf(response.getStatusLine().getStatusCode()));
            if(response.getStatusLine().getStatusCode() == 200) {

                // Each session value is the first header with that name; the Access-Token, Client
                // and Expiry values saved below are replayed as request headers by OtpRequestTask,
                // OtpVerifyTask and ProfileUpdateTask, while jwtToken is also the Firebase custom
                // token.
                Header[] header = response.getHeaders("Jwt-Token");
                jwtToken = header[0].getValue();

                Header[] headers = response.getHeaders("Access-Token");
                accessToken = headers[0].getValue();

                Header[] header1= response.getHeaders("Client");
                clientToken = header1[0].getValue();

                Header[] headers1 = response.getHeaders("Expiry");
                expiry = headers1[0].getValue();

                String responseString = EntityUtils.toString(resEntity);
                responseJson = new JSONObject(responseString);


                // The body must hold a data object with name, mobile_number and id; a missing key
                // throws JSONException, which is caught below after the header fields are set but
                // before anything is committed.
                JSONObject data = responseJson.getJSONObject("data");
                userName = data.getString("name");

                // myPref.Grow is the store the other tasks open by the same name; mobile_number is
                // saved under Uid and the server id under id, which OtpVerifyTask later sends as
                // client_id.
                prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("name", userName);
                editor.putString("JWT", jwtToken);
                editor.putString("AccessToken", accessToken);
                editor.putString("ClientToken", clientToken);
                editor.putString("Expiry", expiry);
                editor.putString("Uid", data.getString("mobile_number"));
                editor.putString("id", data.getString("id"));
                // commit writes synchronously, but this runs on the background thread, so the UI
                // does not wait on it.
                editor.commit();



                Log.d("id", data.getString("id"));
                Log.d("name", userName);
                Log.d("Response:", responseString);
                Log.d("Expiry", expiry);


        } else {
                progressDialog.dismiss();
                // Toasts have to be shown on the UI thread, so the message is posted through the
                // activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch(JSONException e){
                e.printStackTrace();
            }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        handleLoginResult(s);
    }

    /**
     * Runs on the main thread and decides success from the stored status code rather than from
     * result, which is always null.
     */
    protected void handleLoginResult(String result) {

        super.onPostExecute(result);

        try {
            // If the request never completed, response is null and the exception from this call
            // lands in the catch below, which closes the spinner and shows the generic error.
            if (response.getStatusLine().getStatusCode() == 200) {

                Firebase ref = new Firebase(urls.getLoginFireUrl());

                // Both callbacks close the spinner; only the success callback moves on to the next
                // task.
                ref.authWithCustomToken(jwtToken, new Firebase.AuthResultHandler() {


                    @Override
                    public void onAuthenticationError(FirebaseError firebaseError) {
                        Log.d("Login Failed! ", firebaseError.getMessage().toString());
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAuthenticated(AuthData authData) {

                        Log.d("Login Succeeded!", authData.getUid().toString());

                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("login", "success");
                        // The success event is sent only after Firebase accepts the token, not as
                        // soon as the HTTP login returns 200.
                        com.appsflyer.c.a(context.getApplicationContext(), "login", eventValue);
                        // The uid comes from AppState.userPrefs rather than from the Uid value
                        // just written to myPref.Grow.
                        ActiveRoomTask activesTask = new ActiveRoomTask(context,AppState.userPrefs.getUid(), activity);
                        activesTask.execute(new String[0]);

                    }
                });
            } else {
                // A non-200 reply only records a failure event here; the spinner and the Invalid
                // Credentials toast were already handled in requestLogin.
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("login", "failure");
                com.appsflyer.c.a(context.getApplicationContext(), "login", eventValue);
            }
        }catch (Exception e) {
            try {
                // The isShowing check keeps dismiss from acting on a dialog that is already
                // closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception es) {
                es.printStackTrace();
            }
            Toast.makeText(context,"Something went wrong. Please try after some time",Toast.LENGTH_SHORT).show();
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("login", "failure_exception");
            com.appsflyer.c.a(context.getApplicationContext(), "login", eventValue);

        }
    }

}
