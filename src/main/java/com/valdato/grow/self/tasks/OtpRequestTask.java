/*
 * Asks the server to send an OTP by issuing a GET to the OTP-initiate endpoint with the session
 * headers that LoginTask saved in myPref.Grow. A spinner is shown before the request and closed in
 * handleOtpRequestResult on the main thread whatever the outcome. Only a 200 reply whose code is
 * not 1000 produces a visible error; every other failure is only logged.
 */
package com.valdato.grow.self.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valdato.grow.self.Model.Url;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OtpRequestTask extends AsyncTask <String,Void,String> {

    private Context context;
    private HttpResponse response;
    private SharedPreferences prefs;
    private String mobileNumber;
    private Url urls = new Url();
    private ProgressDialog progressDialog;
    Activity activity;

    public OtpRequestTask(Context context, Activity activity, String mobileNumber)
    {
        this.context =context;
        this.activity = activity;
        this.mobileNumber = mobileNumber;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Shown on the main thread before doInBackground starts; because it cannot be cancelled,
        // the user waits until handleOtpRequestResult closes it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Requesting OTP ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected String doInBackground(String... params) {

        requestOtp(params);

        return null;
    }

    protected String requestOtp(String... params) {

        Log.d("Verification initiated", "Initiated");

        // Access-Token, Client and Expiry come from the login reply stored under these keys; if
        // login never stored them, getString returns the null default.
        prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);
        List<NameValuePair> chatParam = new ArrayList<NameValuePair>();

        chatParam.add(new BasicNameValuePair("mobile_number", this.mobileNumber));

        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(urls.getOtpInitiate());

        get.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        get.setHeader("Access-Token", prefs.getString("AccessToken", null));
        get.setHeader("Client", prefs.getString("ClientToken", null));
        get.setHeader("Expiry", prefs.getString("Expiry", null));
        // Uid is taken from the mobile number passed to the constructor, not from the Uid value
        // saved at login.
        get.setHeader("Uid", this.mobileNumber);

        Log.i("otp inititate params", chatParam.toString());

        try {
            // Any exception from the request or from parsing, including a missing messages or code
            // key, goes to the catch below and produces only a log entry.
            response = client.execute(get);
            Log.d("response", "called");

            response.getEntity();
            Log.d("Status Code", String.valueOf(response.getStatusLine().getStatusCode()));

            if (response.getStatusLine().getStatusCode() == 200) {

                String responseString = EntityUtils.toString(response.getEntity());
                JSONObject JsonResponse = new JSONObject(responseString);

                Log.i("messages", JsonResponse.getString("messages") + ": " + JsonResponse.getString("code"));

                // code 1000 means the OTP was sent
                if(JsonResponse.getString("code").equals("1000")) {

                } else {
                // The toast has to run on the UI thread, so it is posted through the activity from
                // this background method.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Oops something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
                }

            }
        } catch (final Exception e) {
            Log.e("Exception", String.valueOf(e.getMessage()));
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        handleOtpRequestResult(s);

    }

    /**
     * onPostExecute always reaches this method after doInBackground, so the spinner is closed
     * whether the request succeeded, failed or threw.
     */
    protected void handleOtpRequestResult(String result) {

        super.onPostExecute(result);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
