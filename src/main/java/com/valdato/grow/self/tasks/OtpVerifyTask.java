/*
 * Verifies a user-entered OTP by posting it, along with the stored client id, to the OTP-verify
 * endpoint using the session headers that LoginTask saved. verifyOtp runs in the background and
 * reduces every outcome to "1" or "0". handleVerifyResult then runs on the main thread and either
 * marks AppState.userPrefs as verified or shows an error toast. On code 1000 the owning service's
 * onOtpVerified is called inside verifyOtp, before the main-thread handler runs.
 */
package com.valdato.grow.self.tasks;

import android.app.IntentService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.services.HttpService;
import com.valdato.grow.self.state.AppState;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OtpVerifyTask extends AsyncTask<String,Void,String> {

    private HttpResponse response;
    private Context context;
    private SharedPreferences prefs;
    private Url urls = new Url();
    private String otp;
    /**
     * Must be an HttpService; otherwise the cast in verifyOtp throws, and the catch turns that
     * into "0".
     */
    private IntentService service;

    public OtpVerifyTask(Context context, String otp, IntentService service)
    {
        this.context =context;
        this.otp = otp;
        this.service = service;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... params) {

      return verifyOtp(params);

    }

    // returns "1" when the OTP was accepted, "0" otherwise
    protected String verifyOtp(String... arg0) {

        // Starts as accepted and drops to "0" on a non-200 status, a code other than 1000, or any
        // exception, so only a full 200 reply with code 1000 keeps "1".
        String res ="1";
        this.prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);
        List<NameValuePair> chatParam = new ArrayList<NameValuePair>();

        chatParam.add(new BasicNameValuePair("otp", this.otp));
        // client_id is the server id LoginTask saved under id; without a prior login it is null.
        chatParam.add(new BasicNameValuePair("client_id", this.prefs.getString("id", null)));

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(urls.getOtpVerify());

        post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        post.setHeader("Access-Token", this.prefs.getString("AccessToken", null));
        post.setHeader("Client", this.prefs.getString("ClientToken", null));
        post.setHeader("Expiry", this.prefs.getString("Expiry", null));
        // Unlike the other three headers, Uid comes from AppState.userPrefs rather than from
        // myPref.Grow.
        post.setHeader("Uid", AppState.userPrefs.getUid());

        try {
            post.setEntity(new UrlEncodedFormEntity(chatParam, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.i("otp verification", chatParam.toString());


        try {
            response = client.execute(post);
            response.getEntity();
            Log.d("Status Code", String.valueOf(response.getStatusLine().getStatusCode()));
            if (response.getStatusLine().getStatusCode() == 200) {

                String responseString = EntityUtils.toString(response.getEntity());
                JSONObject responseJson = new JSONObject(responseString);

                Log.i("Json Result", responseJson.toString());
                Log.i("messages", responseJson.getString("messages"));

                // A 200 reply with any code other than 1000 is treated as an invalid OTP.
                if(responseJson.getString("code").equals("1000")) {
                    ((HttpService)service).onOtpVerified();

                } else {
                    Log.i("Invalid", "OTP");
                    res = "0";

                }

            } else {
                res = "0";

            }
        }catch (Exception e) {
            // Network failures and missing JSON keys also end here, so the user sees Invalid OTP
            // for them too.
            res = "0";
        }

        return res;
    }

    @Override
    protected void onPostExecute(String s) {

        handleVerifyResult(s);

    }

    protected void handleVerifyResult(String result) {
        // Runs on the main thread; result is never null here because verifyOtp always returns "1"
        // or "0".
        if(result.equals("0")) {
            Toast.makeText(context.getApplicationContext(), "Invalid OTP", Toast.LENGTH_SHORT).show();

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("otp", "verificationFailed");
            com.appsflyer.c.a(context.getApplicationContext(), "otp", eventValue);
        }else {
            Boolean otpVerified = true;
            // The verified flag is set only in AppState.userPrefs; this handler does not write it
            // to myPref.Grow.
            AppState.userPrefs.setVerified(otpVerified);
            Toast.makeText(context.getApplicationContext(), "Your phone is verified.", Toast.LENGTH_LONG).show();

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("otp", "verified");
            com.appsflyer.c.a(context.getApplicationContext(), "otp", eventValue);
        }
        super.onPostExecute(result);
    }
}
