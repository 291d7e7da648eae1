/*
 * Lets a signed-in user describe an issue and then waits for an expert to take it. onCreate
 * authenticates against Firebase with the stored JWT and falls back to LoginActivity on failure.
 * It skips straight to MainActivity when a chat request id is already stored. createChatRoom
 * reuses or creates a room, pushes a new chat request and writes the room metadata. It then races
 * an acceptedBy value appearing under that request against a 30-second timer that marks the
 * request unanswered; the chatReqPicked flag on appState decides which of the two acts.
 */
package com.valdato.grow.self.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valdato.grow.self.Model.ChatRequests;
import com.valdato.grow.self.Model.MyApplication;
import com.valdato.grow.self.Model.RoomMetaData;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.R;

import java.util.HashMap;
import java.util.Map;

public class IssueActivity extends Activity {
    ProgressDialog loadingDialog;
    private Firebase acceptedByRef,userRef,roomRef,chatRequestsRef,roomMetaDataRef;
    MyApplication application,appState;
    String roomId,issueText;
    private EditText issueInput;
    private RoomMetaData roomMetaData;
    ChatRequests chatRequest;
Url url;
    String userName;
    SharedPreferences prefs;
    private Tracker tracker;
    private ValueEventListener acceptedByListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener exists only after createChatRoom has run, and acceptedByRef is assigned
        // alongside it. The pending 30-second timer is not cancelled here.
        if (acceptedByListener != null) acceptedByRef.removeEventListener(acceptedByListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        setContentView(R.layout.activity_issue);
        url = new Url();
        roomMetaDataRef = new Firebase(url.getRoommetadataUrl());
        chatRequestsRef = new Firebase(url.getChatReqUrl());
        issueInput = (EditText) findViewById(R.id.issue);
        prefs = getApplicationContext().getSharedPreferences("myPref.Grow", MODE_PRIVATE);
        userRef = new Firebase(url.getUserList()+"/"+prefs.getString("Uid",null));
        userName = prefs.getString("name", null);
        Firebase loginFireRef = new Firebase(url.getLoginFireUrl());
        // Requires a stored JWT: with none, toString on the null value throws before
        // authentication starts.
        loginFireRef.authWithCustomToken(prefs.getString("JWT", null).toString(), new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                Log.d("logged","Logged");
            }
            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                Log.d("logged","error in issue Activity"+firebaseError.getMessage().toString());
                Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        application = (MyApplication) getApplication();
        appState = application.createInstance();
        tracker = application.getDefaultTracker();
        // A stored chatRequestId, written by createChatRoom, sends the user on to MainActivity
        // with the flag set, without showing this screen.
        if(prefs.getString("chatRequestId",null)!=null){
            appState.setChatReqPicked(true);
            Log.d("issue forward",String.valueOf(appState.getChatReqPicked()));
            Intent intent2 = new Intent(getApplicationContext(),MainActivity.class);
            startActivity(intent2);
            finish();
        }
    }

    public void createChatRoom(View view){
        issueText = issueInput.getText().toString().trim();
        // Trimmed input that is empty, including whitespace only, just shows a toast and creates
        // nothing.
        if(issueText.matches("")){
            Toast.makeText(getApplicationContext(),"Please enter your issue",Toast.LENGTH_SHORT).show();
        }
        else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Initiated Chat")
                            .build()
            );
            AppEventsLogger.newLogger(this).logEvent("Initiated Chat");
            loadingDialog = new ProgressDialog(IssueActivity.this);
            loadingDialog.setMessage("Connecting you to an Expert ...");
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            String roomIdCheck = prefs.getString("roomId",null);
            // A stored roomId is reused for every later request, so a user keeps a single room; a
            // new room key is pushed, and the user's room node written, only the first time.
            if(roomIdCheck==null) {
                roomRef = roomMetaDataRef.push();
                roomId = roomRef.getKey();
                Log.d("Room id", roomId);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("roomId", roomId);
                // commit is synchronous, so the map below can read roomId straight back from
                // prefs.
                editor.commit();
                Firebase updateUser = userRef.child("room");
                Map<String, Object> roomIdMap = new HashMap<String, Object>();
                roomIdMap.put("id", prefs.getString("roomId", null));
                roomIdMap.put("name", prefs.getString("name", null));
                roomIdMap.put("active",true);
                updateUser.updateChildren(roomIdMap, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        Log.i("Done", "Done");
                    }
                });
            }
            else {
                roomId = prefs.getString("roomId", null);
                roomRef = new Firebase(url.getRoommetadataUrl()+"/"+roomId);
                Log.d("Room ID", roomId);
            }
            // Every call pushes a new request with status active, even when the room is reused;
            // its key replaces any earlier chatRequestId in prefs.
            chatRequest = new ChatRequests(roomId,userName,issueText,prefs.getString("Uid",null),"active");
            Firebase chatReqDbPushRef = chatRequestsRef.push();
            String chatReqId= chatReqDbPushRef.getKey();
            chatReqDbPushRef.setValue(chatRequest);
            Log.d("ChatRequest id", chatReqId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("chatRequestId",chatReqId);
            editor.commit();
            Map<Long,Boolean> idMap = new HashMap<Long, Boolean>();
            // The member map is keyed by the Uid parsed as a long, so the stored Uid must be a
            // decimal number or this throws NumberFormatException.
            idMap.put(Long.parseLong(prefs.getString("Uid",null)),true);
            // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its
            // own time when the value is written.
            roomMetaData = new RoomMetaData(roomId,userName,issueText,"active",prefs.getString("Uid",null), ServerValue.TIMESTAMP,chatReqId,idMap);
            roomRef.setValue(roomMetaData);
            Log.d("Chat Req new ref", chatReqDbPushRef.getKey().toString());
            // The id must be on appState before acceptedByRef is built, because that path reads it
            // back through getChatReqId.
            appState.setChatReqId(chatReqId);
            appState.setChatReqPicked(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag was reset to false just above; if the acceptance listener has set
                    // it to true by now, the timer does nothing. Otherwise the user is sent on and
                    // the request is marked unanswered.
                    if (!appState.getChatReqPicked()) {
                        loadingDialog.dismiss();
                        appState.setChatReqPicked(false);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("Picked",false);
                        editor.commit();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        finish();
                        startActivity(intent);
                        // Rebuilds the request and replaces the whole node at the stored
                        // chatRequestId rather than changing only its status.
                        chatRequest = new ChatRequests(roomId, userName, issueText, prefs.getString("Uid",null), "unanswered");
                        new Firebase(url.getChatReqUrl() + "/" + prefs.getString("chatRequestId",null)).setValue(chatRequest);
                    }
                }
            }, 30000);
            Log.d("chat req", appState.getChatReqId());
            acceptedByRef = new Firebase(url.getChatReqUrl()+"/" + appState.getChatReqId()+"/acceptedBy");
            // Fires once with the current value and again on each change; only an existing
            // acceptedBy counts, and its name and id are saved to prefs with Picked set to true.
            acceptedByListener = acceptedByRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        Log.d("Accepted  by ", snapshot.child("name").getValue() + "");
                        Log.d("Accepted  by ", snapshot.child("id").getValue() + "");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ExpertName", snapshot.child("name").getValue() + "");
                        editor.putString("ExpertId", snapshot.child("id").getValue() + "");
                        editor.putBoolean("Picked", true);
                        editor.commit();
                        appState.setRoomId(roomId);
                        loadingDialog.dismiss();
                        // Setting the flag here turns the pending timeout into a no-op.
                        appState.setChatReqPicked(true);
                        appState.setNotficationFlagExpert(false);
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Log.d("Picked", "No accepted by");
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });
            }
    }
}
