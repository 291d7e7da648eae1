/*
 * Asks the server to escalate the current chat request, then waits 20 seconds for an expert to
 * accept it through Firebase. sendEscalation sends an authenticated GET in the background and, on
 * a 200 reply with code "1000" and non-empty ids, updates the chat request id on the shared
 * MyApplication object. watchAcceptance then runs on the UI thread: it clears the picked flag,
 * schedules a 20000 ms timeout and listens on the request's acceptedBy node. An acceptance stores
 * the expert in the "myPref.Grow" preferences, sets the picked flag, hides the loading view and
 * refreshes MainActivity's chat view. A timeout with no acceptance dismisses the dialog, records
 * Picked=false, refreshes the chat view and shows the loading view.
 */
package com.valdato.grow.self.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.valdato.grow.self.Activity.MainActivity;
import com.valdato.grow.self.Model.MyApplication;
import com.valdato.grow.self.Model.Url;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class EscalationTask extends AsyncTask {

    /**
     * Only the reference is kept; the listener removes itself on acceptance.
     */
    private Firebase acceptedByRef;
    private Url urls = new Url();
    Context context;
    Activity activity;
    private HttpResponse response;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    /**
     * Shared with ChatRequestTask: holds the chat request id, the room id and the picked flag.
     */
    MyApplication app;
   /**
    * Hidden when an expert accepts, made visible when the escalation times out.
    */
   TextView loadingView;

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast requires execute to be called with a String[]; the params are not read.
        return sendEscalation((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        watchAcceptance((String) o);
    }


    /**
     * Takes no ids; the request goes out with only the auth headers, and the id watched afterwards
     * comes from the reply or the application object.
     */
    public EscalationTask(Context context,Activity activity,TextView loadingView) {
        this.context = context;
        this.activity= activity;
        this.loadingView=loadingView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Dismissed by the acceptance listener or the 20-second timeout.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Connecting ...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

    }

    protected String sendEscalation(String... params) {
        // Assigned here so watchAcceptance can use it afterwards.
        app = MyApplication.getInstance();
        Log.d("Escalate initiated", "Initiated");
        String  responseString;
        prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet escalationReq = new HttpGet(urls.getEscalationURL());
        escalationReq.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        escalationReq.setHeader("Access-Token", prefs.getString("AccessToken", null));
        escalationReq.setHeader("Client", prefs.getString("ClientToken", null));
        escalationReq.setHeader("Expiry", prefs.getString("Expiry", null));
        // Same header set as the active room lookup, but Uid is read from preferences.
        escalationReq.setHeader("Uid", prefs.getString("Uid", null));


        try {

            response = httpClient.execute(escalationReq);
            Log.d("response escalate", "called");

            response.getEntity();
            Log.d("Status Code", String.valueOf(response.getStatusLine().getStatusCode()));
            // A non-200 status skips parsing, so the application's chat request id stays the one
            // set by ChatRequestTask.
            if (response.getStatusLine().getStatusCode() == 200) {
                responseString = EntityUtils.toString(response.getEntity());
                String roomId = "";
                String chatRequestId = "";

                // Parsing escalation data
                JSONObject chatEscalation = new JSONObject(responseString);
                String code = chatEscalation.getString("code");

                // The map with chat_escalated=true is passed to com.appsflyer.c.a before the body
                // is parsed, so this happens even if a body field is missing.
                if (code.equals("1000")) {

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("chat_escalated", true);
                    com.appsflyer.c.a(context.getApplicationContext(), "chat_escalated", eventValue);

                    JSONObject body = chatEscalation.getJSONObject("body");
                    roomId = body.getString("room_id");
                    chatRequestId = body.getString("chat_request_id");
                    // chat_request_status is required too: if it is missing, getString throws and
                    // the new id is not stored.
                    String chatRequestStatus = body.getString("chat_request_status");

                    // The id is replaced only when both ids are non-empty; roomId is not saved, so
                    // an acceptance later reads the room id stored by ChatRequestTask.
                    if(roomId.length()>0&&chatRequestId.length()>0) {
                        Log.i("chat request sttaus", chatRequestStatus);
                        app.setChatReqId(chatRequestId);
                    }
                }

                else{
                    // Other codes show a toast from the UI thread, since this method runs in the
                    // background.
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
        // Null in every case; the outcome travels through the application object.
        return null;


    }

    /**
     * Runs on the UI thread after sendEscalation, so the Handler below binds to the main looper.
     */
    protected void watchAcceptance(String o) {
        super.onPostExecute(o);

        // Cleared again so that only an acceptance during this escalation can cancel its timeout.
        app.setChatReqPicked(false);

        final Handler handler = new Handler();
        // The wait is 20000 ms here, against 30000 ms before the escalation started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // If the listener set the flag within the 20 seconds, the timeout does nothing.
                if (!app.getChatReqPicked()) {

                    Log.i("Not Picked","Chat");

                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    app.setChatReqPicked(false);
                    // Picked=false records the unanswered outcome.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("Picked", false);
                    edit.commit();

                    ((MainActivity) activity).refreshChatView();

                    // The loading view is shown again after the chat view refresh, the reverse of
                    // the acceptance path.
                    loadingView.setVisibility(View.VISIBLE);

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("chat_picked", false);
                    com.appsflyer.c.a(context.getApplicationContext(), "chat_escalated", eventValue);

                }
            }
        }, 20000);

        // Uses app.getChatReqId(): the id from this escalation's reply if one was stored,
        // otherwise the one ChatRequestTask set.
        acceptedByRef = new Firebase(urls.getChatReqUrl() + "/" + app.getChatReqId() + "/acceptedBy");
        // The listener stays attached until an acceptedBy value arrives, including after the
        // timeout, so a late acceptance still hides the loading view and refreshes the chat view.
        acceptedByRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // One acceptance ends the request.
                    acceptedByRef.removeEventListener(this);
                    Log.d("Accepted  by ", String.valueOf(dataSnapshot.child("name").getValue()));
                    Log.d("Accepted  by ", String.valueOf(dataSnapshot.child("id").getValue()));
                    SharedPreferences.Editor editor = prefs.edit();
                    // A missing name or id child is stored as the string "null".
                    editor.putString("ExpertName", String.valueOf(dataSnapshot.child("name").getValue()));
                    editor.putString("ExpertId", String.valueOf(dataSnapshot.child("id").getValue()));
                    editor.putBoolean("Picked", true);
                    editor.commit();
                    // The room id comes from preferences, as saved by ChatRequestTask.
                    app.setRoomId(prefs.getString("roomId",null));

                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Setting the flag stops the pending timeout from acting.
                    app.setChatReqPicked(true);
                    app.setNotficationFlagExpert(false);

                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The activity must be a MainActivity, or the cast on the next line throws.
                    loadingView.setVisibility(View.GONE);
                    ((MainActivity) activity).refreshChatView();



                    // The event name chat_escalated is used with chat_picked true here and false
                    // in the timeout.
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("chat_picked", true);
                    com.appsflyer.c.a(context.getApplicationContext(), "chat_escalated", eventValue);

                } else {
                    Log.d("Picked", "No accepted by");
                }
            }

            // A cancelled listen is ignored; the timeout still runs after 20 seconds.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

}
