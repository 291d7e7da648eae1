/*
 * Sends a chat request for a goal to the server, then waits for an expert to accept it through
 * Firebase, escalating if nobody does within 30 seconds. sendRequest runs in the background, posts
 * goal_id with the stored tokens and, on a 200 reply with code "1000", saves room_id and
 * chat_request_id to the "myPref.Grow" preferences and the chat request id to the MyApplication
 * instance. watchAcceptance then runs on the UI thread: it clears the application's picked flag,
 * schedules a timeout and attaches a listener to the request's acceptedBy node. An acceptance
 * stores the expert, sets the picked flag so the timeout does nothing, and refreshes
 * MainActivity's chat view; otherwise the timeout marks the request inactive and starts an
 * EscalationTask with the same context, activity and loading view.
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
import com.valdato.grow.self.Model.ChatRequests;
import com.valdato.grow.self.Model.MyApplication;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.state.OptionStateMapper;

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

public class ChatRequestTask extends AsyncTask {

    private String status = "Fail";
    /**
     * Kept as fields so the timeout can detach the acceptance listener before escalating.
     */
    private Firebase acceptedByRef;
    private ValueEventListener acceptedByListener;
    Url urls = new Url();
    Context context;
    Activity activity;
    private HttpResponse response;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    private Integer goalId;
    /**
     * Application-wide state shared with EscalationTask: the chat request id, the room id and the
     * picked flag.
     */
    MyApplication app;

    /**
     * Hidden on acceptance; passed on to EscalationTask, which shows it again if the escalation
     * also times out.
     */
    TextView loadingView;

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast requires execute to be called with a String[]; the params are not read.
        return sendRequest((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        watchAcceptance((String) o);
    }


    /**
     * goalId is sent as the goal_id form field; a null goalId becomes the string "null" through
     * String.valueOf.
     */
    public ChatRequestTask(Context context, Integer goalId, Activity activity, TextView loadingView) {
        this.context = context;
        this.goalId = goalId;
        this.activity = activity;
        this.loadingView=loadingView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Dismissed by either the acceptance listener or the timeout, never by sendRequest.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Connecting to an Expert...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

    }

    protected String sendRequest(String... params) {
        // watchAcceptance relies on this field having been set here first.
        app = MyApplication.getInstance();
        Log.d("Request initiated", "Initiated");
        String  responseString;
        prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("goal_id", String.valueOf(goalId)));
        Log.i("OptionChose", String.valueOf(OptionStateMapper.current.getOptionChosen()));
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost chatRequestPost = new HttpPost(urls.getSysChatRequestURL());
        chatRequestPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        chatRequestPost.setHeader("Access-Token", prefs.getString("AccessToken", null));
        chatRequestPost.setHeader("Client", prefs.getString("ClientToken", null));
        chatRequestPost.setHeader("Uid", prefs.getString("Uid", null));
        try {
            // The form body holds only goal_id, e.g. goal_id=7.
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parameters);
            chatRequestPost.setEntity(ent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.i("TAG","UID: "+prefs.getString("Uid", null));

        try {

            response = httpClient.execute(chatRequestPost);
            Log.d("response chat request", "called");

            response.getEntity();
            Log.d("Status Code", String.valueOf(response.getStatusLine().getStatusCode()));
            // A non-200 reply skips parsing without a message and leaves the application's chat
            // request id at its earlier value.
            if (response.getStatusLine().getStatusCode() == 200) {
                responseString = EntityUtils.toString(response.getEntity());
                String roomId = "";
                String chatRequestId = "";

                Log.i("response",  responseString.toString());

                // Parsing chat request data
                JSONObject chatRequestJson = new JSONObject(responseString);
                String code = chatRequestJson.getString("code");

                if (code.equals("1000")) {
                    JSONObject body = chatRequestJson.getJSONObject("body");
                    // getString throws if room_id or chat_request_id is missing, so nothing is
                    // saved and the catch only logs.
                    roomId = body.getString("room_id");
                    chatRequestId = body.getString("chat_request_id");

                    Log.i("room ID", roomId);
                    Log.i("chat request ID", chatRequestId);

                    SharedPreferences.Editor editor = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE).edit();
                    editor.putString("roomId", roomId);
                    editor.putString("chatRequestId", chatRequestId);
                    // The id also goes to the application object because watchAcceptance builds
                    // the Firebase path from app.getChatReqId(), not from preferences.
                    app.setChatReqId(chatRequestId);
                    editor.commit();

                }

                else{
                    // Any code other than "1000" shows a toast from the UI thread, since this
                    // method runs in the background; the ids are not updated.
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
        // Always null; watchAcceptance ignores it and reads the outcome from the application
        // object and preferences.
        return null;


    }

    /**
     * Runs on the UI thread, so the Handler below binds to the main looper and the timeout runs on
     * the same thread as this method.
     */
    protected void watchAcceptance(String o) {
        super.onPostExecute(o);

        // Reset before the timer and listener start so a picked flag left over from an earlier
        // request cannot suppress this timeout.
        app.setChatReqPicked(false);

        final Handler handler = new Handler();
        // Scheduled before acceptedByRef and acceptedByListener are assigned below; the runnable
        // only runs 30000 ms later on this same thread, by which time both fields are set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The listener sets this flag on acceptance, so a request accepted within 30
                // seconds makes the timeout do nothing.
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
                    // Picked=false in preferences records the unanswered outcome.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("Picked", false);
                    edit.commit();

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("chat_picked", false);
                    com.appsflyer.c.a(context.getApplicationContext(), "chat_request", eventValue);

                    ChatRequests chatReq=new ChatRequests(prefs.getString("roomId",null),prefs.getString("name",null),"weight loss",prefs.getString("Uid",null),"unanswered");
                    // The inactive status is written under the id saved in preferences, while the
                    // listener path uses app.getChatReqId(); sendRequest sets both from the same
                    // reply.
                    Firebase chatReqRef=new Firebase(urls.getChatReqUrl()+"/"+prefs.getString("chatRequestId",null));
                    chatReqRef.child("status").setValue("inactive");
                    // The escalation watches for the acceptance from here on.
                    acceptedByRef.removeEventListener(acceptedByListener);


                    // The escalation opens its own dialog, which is why this one was dismissed
                    // first; an empty String[] matches the cast in its doInBackground.
                    EscalationTask escalationTask=new EscalationTask(context,activity,loadingView);
                    escalationTask.execute(new String[0]);


                }

            }
        }, 30000);

        // The listener reports the current value at once and then on every change until an
        // acceptance or the timeout. A missing acceptedBy node only logs.
        acceptedByRef = new Firebase(urls.getChatReqUrl() + "/" + app.getChatReqId() + "/acceptedBy");
        // The registration returns the listener, kept in a field so the timeout can remove it.
        acceptedByListener = acceptedByRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Removing the listener first means later changes under acceptedBy are not
                    // handled a second time.
                    acceptedByRef.removeEventListener(this);
                    Log.d("Accepted  by ", String.valueOf(dataSnapshot.child("name").getValue()));
                    Log.d("Accepted  by ", String.valueOf(dataSnapshot.child("id").getValue()));
                    SharedPreferences.Editor editor = prefs.edit();
                    // String.valueOf turns a missing name or id child into the string "null", e.g.
                    // ExpertName="null".
                    editor.putString("ExpertName", String.valueOf(dataSnapshot.child("name").getValue()));
                    editor.putString("ExpertId", String.valueOf(dataSnapshot.child("id").getValue()));
                    editor.putBoolean("Picked", true);
                    editor.commit();
                    // The room id comes from preferences, i.e. whatever sendRequest or an earlier
                    // request last saved.
                    app.setRoomId(prefs.getString("roomId",null));

                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Setting the flag here is what stops the pending timeout from escalating.
                    app.setChatReqPicked(true);
                    app.setNotficationFlagExpert(false);
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The activity passed in must be a MainActivity, or the cast on the next line
                    // throws.
                    loadingView.setVisibility(View.GONE);
                    ((MainActivity) activity).refreshChatView();


                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("chat_picked", true);
                    com.appsflyer.c.a(context.getApplicationContext(), "chat_request", eventValue);

                } else {
                    Log.d("Picked", "No accepted by");
                }
            }

            // A cancelled listen is ignored; the picked flag stays false, so the timeout still
            // escalates after 30 seconds.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });


    }

}
