/*
 * Registers a new user by posting name, mobile number and device id to the register endpoint, then
 * on success starts LoginTask with the same mobile number, device id, context and activity. The
 * background step only parses the reply into responseJson. handleRegisterResult then reads its
 * status field on the main thread to decide between logging in and showing the server's errors. A
 * spinner covers the whole exchange and is closed at the end of handleRegisterResult on every
 * path.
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class RegisterTask extends AsyncTask <String,Void,String> {
    private Context context;
    private String userName;
    private String mobileNumber;
    private Url urls = new Url();
    /**
     * Filled by registerUser on the background thread and read by handleRegisterResult on the main
     * thread; it stays null if the request or the JSON parse fails.
     */
    JSONObject responseJson;
    private ProgressDialog progressDialog;
    Activity activity;
    private String deviceId;


    public RegisterTask(Context context, String userName, String mobileNumber, String deviceId, Activity activity)
    {
        this.context = context;
        this.userName = userName;
        this.mobileNumber = mobileNumber;
        this.activity =activity;
        this.deviceId=deviceId;

    }

    @Override
    protected void onPreExecute(){

        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Registering ...");
        progressDialog.show();
        // Not cancelable, so the user cannot close it while the registration is pending.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected String doInBackground(String... arg0) {

       registerUser(arg0);
       return null;
    }

    protected String registerUser(String... arg0) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("name", this.userName));
        params.add(new BasicNameValuePair("mobile_number", this.mobileNumber));
        params.add(new BasicNameValuePair("device_id",deviceId));

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(urls.getRegisterUrl());

        post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        try {
            // UTF-8 encoding matches the charset named in the Content-Type header.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // The body is parsed whatever the HTTP status code is; success is decided later from
            // its status field alone.
            HttpResponse response = client.execute(post);
            HttpEntity resEntity = response.getEntity();

            String responseString = EntityUtils.toString(resEntity);
            responseJson = new JSONObject(responseString);

            Log.d("Response:", responseString);
            // A missing status key throws JSONException, but responseJson has already been
            // assigned by then.
            Log.d("Status", responseJson.getString("status"));
        } catch (IOException e) {
            e.printStackTrace();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        handleRegisterResult(s);
    }

    protected void handleRegisterResult(String result) {

        super.onPostExecute(result);

        try {
            // If responseJson is null or has no status, this throws, and the catch below handles
            // it like a parse failure.
            if(responseJson.get("status").equals("success")){

                // LoginTask shows its own spinner and stores the session once its reply arrives;
                // on a successful login it also writes name again, using the server's value.
                LoginTask loginTask = new LoginTask(context, mobileNumber, activity, deviceId);
                loginTask.execute();

                SharedPreferences prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the name entered at registration under the same key that LoginTask uses.
                editor.putString("name", this.userName);
                editor.commit();

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("registration", "success");
                com.appsflyer.c.a(context.getApplicationContext(), "registration", eventValue);

            } else {
                // errors is read as text, so a JSON array such as ["Mobile number taken"] arrives
                // with brackets and quotes; the three replace calls turn it into Mobile number
                // taken, and several messages become a comma-separated list.
                String errors = responseJson.getString("errors");
                errors = errors.replace("\"","");
                errors = errors.replace("[","");
                errors = errors.replace("]","");
                Toast.makeText(context,errors, Toast.LENGTH_SHORT).show();

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("registration", "failure");
                com.appsflyer.c.a(context.getApplicationContext(), "registration", eventValue);
            }
        } catch(Exception e) {
            e.printStackTrace();

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception es) {
                es.printStackTrace();
            }

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("registration", "failure_JsonException");
            com.appsflyer.c.a(context.getApplicationContext(), "registration", eventValue);

        }

        // Closes the spinner on every path; the isShowing check means nothing happens if the catch
        // above already closed it.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
