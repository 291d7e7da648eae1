/*
 * Looks up the user's active chat room on the server in the background, then opens the OTP screen
 * for the given phone number whatever the lookup returned. onPreExecute shows a dialog that cannot
 * be cancelled. doInBackground hands the string params to fetchActiveRoom, which sends an
 * authenticated GET and, on a 200 reply whose code is "1000", saves room_id and chat_request_id
 * into the "myPref.Grow" preferences. fetchActiveRoom returns null on every path, so onPostExecute
 * passes null to navigateToOtp, which starts OTPActivity, finishes the calling activity and
 * dismisses the dialog.
 */
package com.valdato.grow.self.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.valdato.grow.self.Activity.OTPActivity;
import com.valdato.grow.self.Model.Url;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActiveRoomTask extends AsyncTask {

    private Url urls = new Url();
    private Context context;
    /**
     * Finished once the OTP screen has been started; the context field is used for the dialog, the
     * preferences and starting the activity.
     */
    private Activity activity;
    private HttpResponse response;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * Sent as the Uid header and passed on to OTPActivity as the "phone" extra.
     */
    private String phone;

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast requires execute to be called with a String[]; fetchActiveRoom never reads the
        // params.
        return fetchActiveRoom((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        navigateToOtp((String) o);
    }


    public ActiveRoomTask(Context context, String phone, Activity activity) {
        this.context = context;
        this.phone = phone;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is shown before the request starts and stays up until navigateToOtp dismisses
        // it; back presses and outside touches cannot close it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Verifying ...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

    }

    protected String fetchActiveRoom(String... params) {
        Log.d(" initiated", "active room");
        String  responseString;
        prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet checkChatReq = new HttpGet(urls.getSysActiveRoomUrl());
        checkChatReq.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // Tokens saved under AccessToken, ClientToken and Expiry go out as headers; a missing key
        // gives null here.
        checkChatReq.setHeader("Access-Token", prefs.getString("AccessToken", null));
        checkChatReq.setHeader("Client", prefs.getString("ClientToken", null));
        checkChatReq.setHeader("Expiry", prefs.getString("Expiry", null));
        // Uid comes from the constructor's phone, not from preferences as in the other tasks.
        checkChatReq.setHeader("Uid", phone);

        try {

            response = httpClient.execute(checkChatReq);
            Log.d("response chat request", "called");

            response.getEntity();
            Log.d("Status Code", String.valueOf(response.getStatusLine().getStatusCode()));
            // Any other status skips parsing and leaves the stored ids unchanged.
            if (response.getStatusLine().getStatusCode() == 200) {
                responseString = EntityUtils.toString(response.getEntity());
                String roomId = "";
                String chatRequestId = "";

                // Parsing active Room data
                JSONObject activeRoom = new JSONObject(responseString);
                Log.d("ActiveRoom", activeRoom.toString());
                // getString and getJSONObject throw when a key is missing, which lands in the
                // catch below and only logs.
                String code = activeRoom.getString("code");

                if (code.equals("1000")) {
                    JSONObject body = activeRoom.getJSONObject("body");
                    roomId = body.getString("room_id");
                    chatRequestId = body.getString("chat_request_id");

                    // The pair is saved only when both ids are non-empty, so a reply with an empty
                    // room_id keeps any previously stored pair.
                    if(roomId.length()>0&&chatRequestId.length()>0)
                    {
                        Log.i("room ID", roomId);
                        Log.i("chat request ID", chatRequestId);
                        SharedPreferences.Editor editor = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE).edit();
                        editor.putString("roomId", roomId);
                        editor.putString("chatRequestId", chatRequestId);
                        editor.commit();

                    }


                }

                else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                }
            }
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e.getMessage()));
        }
        // Null whether the lookup succeeded or not; a found room is reported only through the
        // saved preferences.
        return null;


    }

    /**
     * Runs on the UI thread after the lookup and ignores its argument.
     */
    protected void navigateToOtp(String o) {
        super.onPostExecute(o);
        try {


            Intent intent = new Intent(context, OTPActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("phone", phone);
            context.startActivity(intent);
            activity.finish();

        } catch (Exception e) {
            e.printStackTrace();
            // If starting or finishing fails, the dialog is dismissed here; the block below then
            // finds it no longer showing and does nothing.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
