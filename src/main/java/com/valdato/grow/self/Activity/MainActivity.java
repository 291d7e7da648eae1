/*
 * Runs the chat screen in one of two modes, chosen by whether a room id is stored in shared
 * preferences. In the scripted onboarding mode it collects a goal, age and gender into AppState.
 * It builds that exchange by appending Message objects to the static AppState.messages list, using
 * one-second Handler delays, typing-indicator entries and input layouts swapped into contentFrame.
 * After the gender answer it runs ProfileUpdateTask, whose callback leads through
 * connectToSpecialist to ChatRequestTask, and that task returns through refreshChatView into the
 * live room chat. The live mode binds a FirebaseListAdapter to the room's messages and watches the
 * chat request's acceptedBy node, then the expert's sessions node, to drive the banner in
 * notificationText. The banner's state is tracked through two flags on the MyApplication instance,
 * while photos travel through the camera or gallery, ImageCommentActivity, an upload task and a
 * tagged chat message.
 */
package com.valdato.grow.self.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.valdato.grow.self.Model.Conditions;
import com.valdato.grow.self.Model.ConnectionDetector;
import com.valdato.grow.self.Model.Message;
import com.valdato.grow.self.Model.MyApplication;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.R;
import com.valdato.grow.self.chat.FirebaseListAdapter;
import com.valdato.grow.self.chat.MessageAdapter;
import com.valdato.grow.self.state.AppState;
import com.valdato.grow.self.tasks.ChatRequestTask;
import com.valdato.grow.self.tasks.ProfileUpdateTask;
import com.valdato.grow.self.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Flow state that outlives this screen sits in static AppState fields and in the MyApplication
 * instance. The fields here mostly hold views, preference values, and the Firebase refs and
 * listeners that onDestroy has to detach.
 */
public class MainActivity extends Activity {

    private ListView listView;
    private EditText messageText;
    MessageAdapter adapter;
    /**
     * userName and userId are read from preferences in onCreate and stamped onto every Message
     * this screen writes to the room.
     */
    private String userName, userId, pendingText = "";
    /**
     * rootRef is the base for the room's messages path and chatRequestRef is the base for the
     * acceptedBy path. acceptedByRef and expertStatusRef are kept so onDestroy can remove the
     * listeners attached to them.
     */
    private Firebase rootRef, messagesRef, chatRequestRef, expertStatusRef, acceptedByRef;
    /**
     * Both listeners stay null until the live chat starts, and onDestroy uses that null to decide
     * whether anything needs detaching.
     */
    private ValueEventListener acceptedByListener, expertStatusListener;
    SharedPreferences prefs;
    /**
     * Replaces adapter on listView once startExpertChatMessages runs; onDestroy calls its cleanup.
     */
    private FirebaseListAdapter<Message> messageAdapter;
    FrameLayout contentFrame;
    String expertName, expertId;
    private Url urls = new Url();
    ProgressDialog progressDialog;
    private Boolean initialized = false;
    Firebase userListRef, clientStatusRef;
    private Firebase chatRef = null;
    /**
     * Both are set only inside the single-value callbacks in onCreate, so they stay null until
     * those reads complete.
     */
    Firebase userListEntry = null, clientNameEntry = null;
    private Conditions conditions;
    TextView notificationText;
    private MyApplication application;
    /**
     * application is the Application object cast to MyApplication. appState is what its
     * createInstance returns, and it carries the room id, the picked flag and both notification
     * flags used by the banner logic.
     */
    MyApplication appState;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The Facebook SDK is initialised before the AppEventsLogger calls at the end of onCreate
        // and in onResume use it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#023b6e")));
        // The check runs asynchronously. A failure later shows a toast and replaces this screen
        // with LoginActivity, while the setup below carries on meanwhile.
        authenticate();

        prefs = getApplicationContext().getSharedPreferences("myPref.Grow", MODE_PRIVATE);
        application = (MyApplication) getApplication();
        appState = application.createInstance();
        // roomId is null until a specialist room exists, and that null decides below which mode
        // the screen opens in.
        appState.setRoomId(prefs.getString("roomId", null));
        appState.setNotificationFlag(false);
        userName = prefs.getString("name", null);
        userId = prefs.getString("id", null);
        expertName = prefs.getString("ExpertName", null);
        expertId = prefs.getString("ExpertId", null);
        // The picked flag defaults to false when the preference has never been written.
        appState.setChatReqPicked(prefs.getBoolean("Picked", false));
        Log.d("Main chat picked", String.valueOf(appState.getChatReqPicked()));

        rootRef = new Firebase(urls.getLoginFireUrl());
        chatRequestRef = new Firebase(urls.getChatReqUrl());
        listView = (ListView) findViewById(R.id.listView);
        notificationText = (TextView) findViewById(R.id.notification);

        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        adapter = new MessageAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        // The list is static, so it is cleared to drop bubbles from an earlier visit before the
        // script starts appending again.
        AppState.messages.clear();
        adapter.notifyDataSetChanged();
        contentFrame.removeAllViews();

        // With no stored room, the scripted onboarding resumes at the saved step; with a room, the
        // live chat opens directly.
        if (prefs.getString("roomId", null) == null) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("chat_type", "automation");
            com.appsflyer.c.a(getApplicationContext(), "chat_screen_opened", eventValue);

            // Steps map as 0 intro, 1 goals, 2 age, 3 gender and 4 request an expert. Any other
            // value restarts the intro; for example, the 9 set by connectToSpecialist lands in the
            // default branch.
            switch (AppState.userPrefs.getStep()) {
                case 0:
                    startIntro();
                    break;
                case 1:
                    askGoals();
                    break;
                case 2:
                    askAge();
                    break;
                case 3:
                    askGender();
                    break;
                case 4:
                    startExpertChat();
                    break;
                default:
                    startIntro();
            }
        } else {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("chat_type", "expert");
            com.appsflyer.c.a(getApplicationContext(), "chat_screen_opened", eventValue);
            startExpertChatMessages();
        }


        /* USER LIST ONLINE*/
        userListRef = new Firebase(urls.getUserList() + "/" + prefs.getString("id", null) + "/online/");
        // The read serves only as a trigger and the snapshot is never inspected. A new key is
        // pushed, and then setValue replaces the whole online node with a map holding only that
        // key set to true, so older keys under it are dropped. onDisconnect removes the pushed
        // child when the connection drops.
        userListRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("Called", "in User List");
                userListEntry = userListRef.push();
                HashMap<String, Object> userListVal = new HashMap<String, Object>();
                userListVal.put(userListEntry.getKey(), true);
                userListRef.setValue(userListVal);
                userListEntry.onDisconnect().removeValue();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        /* CLIENT NAME ONLINE */
        clientStatusRef = new Firebase(urls.getClientOnlineStatus() + "/" + prefs.getString("name", null));
        clientStatusRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A pushed child holding id and name is written only when nothing exists yet under
                // this name.
                if (!dataSnapshot.exists()) {
                    Log.i("Called", "in Client names online");
                    clientNameEntry = clientStatusRef.push();
                    HashMap<String, Object> nameValue = new HashMap<String, Object>();
                    nameValue.put("id", prefs.getString("id", null));
                    nameValue.put("name", prefs.getString("name", null));
                    clientNameEntry.setValue(nameValue);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        try {
            // This registers removal of the whole name node, including any pushed child, when the
            // client disconnects. It is registered whether or not the push above happened.
            clientStatusRef.onDisconnect().removeValue();
        } catch (Exception e) {
            Log.i("Client name online ", String.valueOf(e.getMessage()));
        }
        AppEventsLogger logger  = AppEventsLogger.newLogger(this);
        // Logs a "Chatting" event each time the screen is created.
        logger.logEvent("Chatting");

    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
        // Re-checks the stored token on every resume. On a fresh start this is a second check
        // right after onCreate's, which is why the failure handler returns when the screen is
        // already finishing.
        authenticate();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with activateApp in onResume so the SDK sees each foreground stretch.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The room's listeners hold this screen, so they go with it.
        if (messageAdapter != null) messageAdapter.cleanup();
        // acceptedByRef is assigned in the same step as acceptedByListener, and expertStatusRef in
        // the same step as expertStatusListener, so each ref is set whenever its listener is.
        if (acceptedByListener != null) acceptedByRef.removeEventListener(acceptedByListener);
        if (expertStatusListener != null) expertStatusRef.removeEventListener(expertStatusListener);
    }

    /**
     * Relies on messagesRef and messageText, which only startExpertChatMessages assigns; the send
     * button and the editor action it wires up are the callers.
     */
    public void sendMessage() {

        Log.i("TAG", "Send clicked");
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

        // Check for internet connection
        if (!cd.isConnectingToInternet()) {

            // Internet Connection is not present
            cd.showAlertDialog(MainActivity.this, "No Internet Connection",
                    "You don't have an internet connection.", false);
        } else {

            // Trimming means whitespace-only input reaches matches("") as empty and is not sent.
            String input = messageText.getEditableText().toString().trim();
            if (!input.matches("")) {

                // ServerValue.TIMESTAMP is resolved by the server into the message's time. The
                // second TIMESTAMP is the priority, so room messages are ordered by server time.
                Message newMessage = new Message(userName, input, ServerValue.TIMESTAMP, "default", userId, "Client", false);
                messagesRef.push().setValue(newMessage, ServerValue.TIMESTAMP, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError != null) {
                            Log.d("error", firebaseError.getMessage().toString());
                        } else {
                            Log.d("Data saved", "successfully");
                        }
                    }
                });
                // The box is cleared at once without waiting for the write; a failed write is only
                // logged in the callback.
                messageText.setText("");
            }
        }

    }

    public void authenticate() {
        Firebase ref = new Firebase(urls.getLoginFireUrl());
        prefs = getApplicationContext().getSharedPreferences(
                "myPref.Grow", MODE_PRIVATE);
        // The token comes from the "JWT" preference, and the outcome arrives later on one of the
        // two callbacks below.
        ref.authWithCustomToken(prefs.getString("JWT", null), new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                // authenticated with the stored token
                Log.d("Login Succeeded!", authData.getUid().toString());
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                // there was an error
                Log.d("Login Failed! ", firebaseError.getMessage().toString());

                // Any dialog that is set is dismissed, and an exception from dismissing is caught
                // so the redirect below still runs.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The checks from onCreate and onResume may both fail; the first one sends the user on.
                if (isFinishing()) return;
                Toast.makeText(getApplicationContext(), "It seems that you have logged out. Please login again", Toast.LENGTH_LONG).show();

                Intent mainIntent = new Intent(MainActivity.this, LoginActivity.class);
                MainActivity.this.startActivity(mainIntent);
                // Finishing removes this screen from the back stack, so Back from the login screen
                // doesn't return to the chat.
                MainActivity.this.finish();
            }
        });


    }

    /**
     * Only the acceptedBy listener calls this, and only while NotificationFlag is false. Setting
     * that flag true here stops later acceptedBy changes from calling it again or showing the busy
     * banner.
     */
    public void handleExpertPicked() {
        notificationText.setVisibility(View.GONE);
        appState.setNotificationFlag(true);
        appState.setNotficationFlagExpert(false);
        Log.d("I am called ", "On pick");
        // ExpertId was committed to preferences by the acceptedBy listener just before this call,
        // so the path names the expert who accepted.
        expertStatusRef = new Firebase(urls.getExpertOnlineStatus() + "/" + prefs.getString("ExpertId", null) + "/sessions");
        Log.d("URL", urls.getExpertOnlineStatus() + "/" + prefs.getString("ExpertId", null) + "/sessions");
        // This listener stays attached until the screen goes, and fires on every change to the
        // expert's sessions node. An existing node is treated as the expert being online. Both
        // branches leave NotficationFlagExpert false, so the offline banner keeps following each
        // later change.
        expertStatusListener = expertStatusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Log.d("Expert ID ", prefs.getString("ExpertId", null));
                    Log.d("Inside Expert Status", String.valueOf(appState.getNotificationFlag()));
                    if (!appState.getNotficationFlagExpert()) {
                        notificationText.setVisibility(View.GONE);
                        appState.setNotficationFlagExpert(false);
                        Log.d("Expert Online", "set true");
                    }
                } else {
                    Log.d(" Expert NOt present", String.valueOf(appState.getNotficationFlagExpert()));
                    if (!appState.getNotficationFlagExpert()) {
                        notificationText.setVisibility(View.VISIBLE);
                        notificationText.setText("Your coach is offline");
                        appState.setNotficationFlagExpert(false);
                        Log.d("Expert Offlne", "set true");
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /* AUTOMATION CHAT */
    public void startIntro() {
        // Starts the script with nothing but a typing indicator (the Message whose flag is true)
        // shown for one second.
        AppState.messages.clear();
        Message introMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
        AppState.messages.add(introMessage);
        adapter.notifyDataSetChanged();

        // Show a welcome message
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showWelcomeMessage();
            }
        }, 1000);
    }

    public void showWelcomeMessage() {

        // The list is cleared rather than only its last entry being removed, which both drops the
        // first indicator and resets any leftovers before the greeting.
        AppState.messages.clear();
        Message welcomeMessage = new Message(AppUtils.getGreeting() + ", " + prefs.getString("name", null) + "! Welcome to Grow Self", "me", false, ServerValue.TIMESTAMP);
        AppState.messages.add(welcomeMessage);

        Message introMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
        AppState.messages.add(introMessage);
        adapter.notifyDataSetChanged();

        // The Handler binds to the main thread's looper, so every posted step runs on the UI
        // thread where the adapter can be updated.
        Handler mHandler = new Handler();

        contentFrame.removeAllViews();
        setBottomPadding(0);

        // show the next message, and remove typing indicator
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Removes the last entry, which is the indicator added a second earlier; this
                // holds only while nothing else is appended in between.
                AppState.messages.remove(AppState.messages.size() - 1);
                Message introContinuationMessage = new Message("I am " + AppUtils.getRandomName() + ", your personal counsellor.", "me", false, ServerValue.TIMESTAMP);
                AppState.messages.add(introContinuationMessage);

                Message introMessage2 = new Message("", "me", true, ServerValue.TIMESTAMP);
                AppState.messages.add(introMessage2);
                adapter.notifyDataSetChanged();

                // now show typing indicator for intro message part 2
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        AppState.messages.remove(AppState.messages.size() - 1);
                        // The chain takes about three seconds from startIntro: a one-second intro
                        // indicator, one second after the greeting and one second after the
                        // continuation line, and then the button appears.
                        askReady();
                    }
                }, 1000);
            }
        }, 1000);

    }

    public void askReady() {

        Message askReadyMessage = new Message("Ready to get started?", "me", false, ServerValue.TIMESTAMP);
        AppState.messages.add(askReadyMessage);
        adapter.notifyDataSetChanged();

        // Inflating with attachToRoot true puts the layout inside contentFrame, so the lookup
        // below finds the button there. The 50 dp padding keeps the last bubble from sitting under
        // the overlay.
        LayoutInflater.from(this).inflate(R.layout.layout_imready, contentFrame, true);
        setBottomPadding(50);

        Button actionButton = (Button) contentFrame.findViewById(R.id.actionButton);
        actionButton.setText("I'm ready");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove the layout
                contentFrame.removeAllViews();
                setBottomPadding(0);
                AppUtils.hideKeyboard(MainActivity.this);

                Message imReadyMessage = new Message("I'm ready", "user", false, ServerValue.TIMESTAMP);
                AppState.messages.add(imReadyMessage);

                Message typingIndicatorMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
                AppState.messages.add(typingIndicatorMessage);
                adapter.notifyDataSetChanged();

                // shift to next question
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Step 1 is saved while the age question is shown next, so a restart from
                        // this point enters askGoals through onCreate's switch.
                        AppState.userPrefs.setStep(1);
                        AppState.messages.remove(AppState.messages.size() - 1);
                        askAge();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Inflates into contentFrame without clearing it first, so callers clear the frame before
     * calling; askReady's click handler, askGoals' delayed step and onCreate each do.
     */
    public void askAge() {

        Message askAgeMessage = new Message("How old are you?", "me", false, ServerValue.TIMESTAMP);
        AppState.messages.add(askAgeMessage);
        adapter.notifyDataSetChanged();

        LayoutInflater.from(this).inflate(R.layout.layout_age, contentFrame, true);
        setBottomPadding(50);

        final EditText editText = (EditText) contentFrame.findViewById(R.id.age);

        ImageButton doneButton = (ImageButton) contentFrame.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.hideKeyboard(MainActivity.this);

                String input = editText.getText().toString();

                // Only the empty string is filtered here. Integer.parseInt below throws
                // NumberFormatException for text that is not a decimal int, such as a value above
                // 2147483647.
                if (!input.equals("")) {

                    contentFrame.removeAllViews();
                    setBottomPadding(0);

                    AppState.age = Integer.parseInt(editText.getText().toString());
                    // Step 3 is saved before the answer bubble is shown, so a restart resumes at
                    // the gender question.
                    AppState.userPrefs.setStep(3);
                    AppState.userPrefs.setAge(AppState.age);

                    Message ageMessage = new Message("Age: " + AppState.age + " years.", "user", false, ServerValue.TIMESTAMP);
                    AppState.messages.add(ageMessage);

                    Message typingIndicatorMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
                    AppState.messages.add(typingIndicatorMessage);
                    adapter.notifyDataSetChanged();

                    // shift to next question
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            AppState.messages.remove(AppState.messages.size() - 1);
                            askGender();
                        }
                    }, 1000);
                }
            }
        });
    }

    public void askGender() {

        Message askGenderMessage = new Message("Thanks. Please pick your gender", "me", false, ServerValue.TIMESTAMP);
        AppState.messages.add(askGenderMessage);
        adapter.notifyDataSetChanged();

        // Unlike askAge, this method clears the frame itself before inflating.
        contentFrame.removeAllViews();

        LayoutInflater.from(this).inflate(R.layout.layout_gender, contentFrame, true);
        // For example, 75 dp at density 2.0 becomes (int)(75 * 2.0 + 0.5) = 150 px in
        // setBottomPadding.
        setBottomPadding(75);
        Button maleButton = (Button) contentFrame.findViewById(R.id.male);
        Button femaleButton = (Button) contentFrame.findViewById(R.id.female);
        // Capture button clicks

        maleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                contentFrame.removeAllViews();
                setBottomPadding(0);
                AppState.gender = "male";
                // Step 4 is saved at once, so a restart after this point skips straight to
                // startExpertChat in onCreate. The female handler below repeats this path with
                // only the stored value and label changed.
                AppState.userPrefs.setStep(4);
                AppState.userPrefs.setGender(AppState.gender);
                Message genderMessage = new Message("Male", "user", false, ServerValue.TIMESTAMP);
                AppState.messages.add(genderMessage);

                Message typingIndicatorMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
                AppState.messages.add(typingIndicatorMessage);
                adapter.notifyDataSetChanged();

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        AppState.messages.remove(AppState.messages.size() - 1);
                        // The indicator is removed and the note-and-upload step takes over.
                        submitNoteAndAnalyze();
                    }
                }, 1000);
            }
        });


        femaleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                contentFrame.removeAllViews();
                setBottomPadding(0);
                AppState.gender = "female";
                AppState.userPrefs.setStep(4);
                AppState.userPrefs.setGender(AppState.gender);

                Message genderMessage = new Message("Female", "user", false, ServerValue.TIMESTAMP);
                AppState.messages.add(genderMessage);

                Message typingIndicatorMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
                AppState.messages.add(typingIndicatorMessage);
                adapter.notifyDataSetChanged();

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        AppState.messages.remove(AppState.messages.size() - 1);
                        submitNoteAndAnalyze();
                    }
                }, 1000);
            }
        });

    }

    public void askGoals() {
        Message askGoalsMessage = new Message("Would you like to tell me what's bothering you?", "me", false, ServerValue.TIMESTAMP);
        AppState.messages.add(askGoalsMessage);
        adapter.notifyDataSetChanged();

        LayoutInflater.from(this).inflate(R.layout.layout_goals, contentFrame, true);
        setBottomPadding(50);

        final EditText editText = (EditText) contentFrame.findViewById(R.id.goal);
        ImageButton doneButton = (ImageButton) contentFrame.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(MainActivity.this);

                String input = editText.getText().toString();

                if (!input.equals("")) {

                    // remove the layout
                    contentFrame.removeAllViews();
                    setBottomPadding(0);
                    // The rank is always 9 whatever was typed; the typed text only becomes the
                    // user's bubble.
                    AppState.rank = 9;

                    Message goalMessage = new Message(editText.getText().toString(), "user", false, ServerValue.TIMESTAMP);
                    AppState.messages.add(goalMessage);
                    AppState.userPrefs.setRank(AppState.rank);

                    Message typingIndicatorMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
                    AppState.messages.add(typingIndicatorMessage);
                    adapter.notifyDataSetChanged();

                    // shift to next question
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            AppState.messages.remove(AppState.messages.size() - 1);
                            setBottomPadding(0);
                            contentFrame.removeAllViews();
                            // askAge runs before step 2 is saved, in the same posted step.
                            askAge();
                            AppState.userPrefs.setStep(2);
                        }
                    }, 1000);

                }
            }
        });


    }

    /**
     * Leaves a typing indicator showing while ProfileUpdateTask runs. The task receives this
     * screen twice, and per onProfileUpdated's doc it reports back through that method.
     */
    final void submitNoteAndAnalyze() {

        Message noteMessage = new Message("Just a minute while I note that.", "me", false, ServerValue.TIMESTAMP);
        AppState.messages.add(noteMessage);

        Message typingIndicatorMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
        AppState.messages.add(typingIndicatorMessage);
        adapter.notifyDataSetChanged();

        ProfileUpdateTask task = new ProfileUpdateTask(this, this);
        task.execute();

    }

    public void connectToSpecialist() {
        // Step 9 is not a case in onCreate's switch, so a later visit with no room id falls to the
        // default branch and restarts the intro.
        AppState.userPrefs.setStep(9);
        if (AppState.messages.size() > 0) {
            // The last entry removed is the indicator left by submitNoteAndAnalyze; the size guard
            // keeps an empty list from throwing.
            AppState.messages.remove(AppState.messages.size() - 1);
        }
        Message nextMessage = new Message("Done", "me", false, ServerValue.TIMESTAMP);
        AppState.messages.add(nextMessage);

        Message typingIndicatorMessage = new Message("", "me", true, ServerValue.TIMESTAMP);
        AppState.messages.add(typingIndicatorMessage);
        adapter.notifyDataSetChanged();

        // replace the typing indicator and start the chat request
        new Handler().postDelayed(new Runnable() {
            public void run() {

                // The second indicator is swapped for the connecting line before the chat request
                // begins.
                AppState.messages.remove(AppState.messages.size() - 1);
                Message connectingMessage = new Message("Thank you. I'm connecting you with your specialist now...", "me", false, ServerValue.TIMESTAMP);
                AppState.messages.add(connectingMessage);
                adapter.notifyDataSetChanged();

                // Create specialist chat and begin the chat
                startExpertChat();
            }
        }, 1000);
    }

    /**
     * ProfileUpdateTask calls this once the server has stored the answers.
     */
    public void onProfileUpdated() {
        connectToSpecialist();
    }

    /**
     * ChatRequestTask and EscalationTask call this once an expert accepted or the wait ran out.
     */
    public void refreshChatView() {
        startExpertChatMessages();
    }

    /*NOW CHATTING CODES*/
    public void startExpertChat() {
        // Begin process to get specialist room ID, and create connection
        ChatRequestTask task = new ChatRequestTask(this, 1, this, notificationText);
        // The task receives notificationText so it can update the banner itself, and it comes back
        // through refreshChatView to open the live room.
        task.execute(new String[0]);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The camera app can cause this activity to be recreated before the result arrives. Saving
        // fileUri lets the requestCamera branch of onActivityResult still read the capture path.
        savedInstanceState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = (Uri) savedInstanceState.getParcelable("file_uri");
    }

    /**
     * These two codes and the literal 1000 used for ImageCommentActivity must stay distinct,
     * because onActivityResult tests each one in a separate if.
     */
    int requestCamera = 100;
    int requestGallery = 101;
    Uri fileUri;

    final void showPhotoPicker() {

        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

        // Check for internet connection
        if (!cd.isConnectingToInternet()) {

            // Internet Connection is not present
            cd.showAlertDialog(MainActivity.this, "No Internet Connection",
                    "You don't have an internet connection.", false);
        } else {

            // Choices are matched by their label text in the click handler, so the labels and the
            // equals checks must change together.
            final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Add Photo!");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals("Take Photo")) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // createImageFile always returns the same file name, so each capture
                        // overwrites the previous image.jpg. It is null when the folder can't be made.
                        File imageFile = createImageFile();
                        if (imageFile == null) {
                            Toast.makeText(getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The file Uri is passed as EXTRA_OUTPUT, so the camera writes the image
                        // to that file, and the camera branch of onActivityResult reads fileUri
                        // rather than the result Intent.
                        fileUri = Uri.fromFile(imageFile);
                        Log.i("fileURI: ", fileUri.toString());
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(cameraIntent, requestCamera);

                    } else if (items[item].equals("Choose from Library")) {
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(
                                Intent.createChooser(intent, "Select File"),
                                requestGallery);
                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * When this returns false, the camera button does nothing at all, so the gallery option is not
     * offered either.
     */
    final boolean hasCamera() {
        return getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    public void startExpertChatMessages() {

        contentFrame.removeAllViews();

        // The path comes from the roomId preference. keepSynced keeps a local copy of that path
        // updated even while no listener is attached.
        messagesRef = rootRef.child("chat/room-messages/" + prefs.getString("roomId", null));
        messagesRef.keepSynced(true);

        /* ADD LAYOUT after message ref defined. It needs this ref to work inside it)*/
        LayoutInflater.from(this).inflate(R.layout.layout_messages, contentFrame, true);
        // 50 dp of padding keeps the newest message clear of the input bar inflated above.
        setBottomPadding(50);

        ImageButton sendButton = (ImageButton) contentFrame.findViewById(R.id.chatSendButton1);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        /*FOR IMAGE CAPTURE*/
        ImageButton cameraImg = (ImageButton) contentFrame.findViewById(R.id.cameraButton);
        cameraImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(MainActivity.this);
                // The picker opens only on devices that report a camera.
                if (hasCamera()) {
                    showPhotoPicker();
                }
            }
        });

        messageText = (EditText) contentFrame.findViewById(R.id.message_text);
        messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                }
                // Returning true for every action suppresses the keyboard's default handling of
                // all editor actions, while only IME_ACTION_SEND actually sends.
                return true;
            }
        });

        //Send Notification Expert is busy/offline/online
        conditions = new Conditions();
        // Result 1 shows the banner with whatever text it already holds, result 2 sets the
        // closed-on-Sunday text, and anything else hides it. Results 1 and 2 set NotificationFlag
        // true, which keeps the acceptedBy listener below from changing the banner or calling
        // handleExpertPicked.
        if (conditions.workHours() == 1) {
            notificationText.setVisibility(View.VISIBLE);
            appState.setNotificationFlag(true);
            appState.setNotficationFlagExpert(true);
            Log.d("Work hours", "set true");
            Log.d("notifi in work hours", String.valueOf(appState.getNotificationFlag()));
        } else if (conditions.workHours() == 2) {
            notificationText.setText("Our office is closed on Sunday. Kindly leave a message");
            notificationText.setVisibility(View.VISIBLE);
            appState.setNotificationFlag(true);
            appState.setNotficationFlagExpert(true);
            Log.d("Work hours sunday", "set true");
            Log.d("notifi in sunday", String.valueOf(appState.getNotificationFlag()));
        } else {
            notificationText.setVisibility(View.GONE);
            appState.setNotificationFlag(false);
            appState.setNotficationFlagExpert(false);
            Log.d("Work hours", "set false");
        }

        // Two row layouts are passed, one for the user's own messages and one for the other
        // side's. The anonymous subclass adds nothing.
        messageAdapter = new FirebaseListAdapter<Message>(messagesRef, Message.class, R.layout.list_item_message_own, R.layout.list_item_message_opponent, this) {
        };
        listView.setAdapter(messageAdapter);

        messageAdapter.notifyDataSetChanged();
        // Built from the chatRequestId preference. The listener fires once with the current value
        // and again on every change, until onDestroy removes it.
        acceptedByRef = chatRequestRef.child(prefs.getString("chatRequestId", null) + "/acceptedBy");
        acceptedByListener = acceptedByRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The expert's name and id are read from the acceptedBy children and committed
                    // synchronously, so handleExpertPicked, which reads ExpertId from preferences,
                    // sees the new value.
                    expertName = (String) dataSnapshot.child("name").getValue();
                    expertId = (String) dataSnapshot.child("id").getValue();
                    Log.d("ExpertName", expertName);
                    Log.d("ExpertName", expertId);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ExpertName", expertName);
                    editor.putString("ExpertId", expertId);
                    editor.commit();

                    // After the first acceptance handleExpertPicked sets NotificationFlag true, so
                    // repeated changes do not rebuild the expert-status listener.
                    if (!appState.getNotificationFlag()) {
                        handleExpertPicked();
                    }

                } else {
                    // While no expert has accepted, the busy banner shows. NotificationFlag stays
                    // false, so a later acceptance still reaches handleExpertPicked.
                    if (!appState.getNotificationFlag()) {
                        notificationText.setVisibility(View.VISIBLE);
                        appState.setNotificationFlag(false);
                        appState.setNotficationFlagExpert(true);
                        notificationText.setText("Our specialists are super busy! We'll ping you right back.");
                        Log.d("Busy", "set true");
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 50 dp at density 1.5 gives (int)(75.0
     * + 0.5) = 75 px. Only the bottom padding of listView is set, and the other three sides are
     * zeroed.
     */
    public void setBottomPadding(int padding) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;

        // Convert the dp padding to pixels
        int dpPadding = (int) (padding * scale + 0.5f);
        listView.setPadding(0, 0, 0, dpPadding);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultcode, Intent data) {

        String comment;
        String imageName;
        String photoUrl;

        // Request codes are checked with separate ifs, not else-if; this works because the three
        // codes never match the same request.
        if (requestCode == requestCamera) {
            if (resultcode == RESULT_OK) {
                // Image captured and saved to fileUri specified in the Intent
                Log.i("Image upload: ", fileUri.getPath());

                Intent imageActivity = new Intent(MainActivity.this, ImageCommentActivity.class);
                imageActivity.putExtra("image_name", fileUri.getPath());
                startActivityForResult(imageActivity, 1000);

            } else if (resultcode == RESULT_CANCELED) {
                // User cancelled the image capture
                Toast.makeText(getApplicationContext(), "User cancelled image capture", Toast.LENGTH_SHORT).show();

            } else {
                // Image capture failed, advise user
                Toast.makeText(getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == requestGallery) {
            if (resultcode == RESULT_OK) {
                // Resolve the file path of the picked image
                Log.i("Image upload: ", data.getData().toString());

                Uri tempUri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                // Calling loadInBackground directly runs the query on this thread and returns its
                // cursor. The DATA column gives a file-system path, which is what
                // ImageCommentActivity receives as image_name.
                CursorLoader loader = new CursorLoader(this, tempUri, projection, null, null, null);
                Cursor cursor = loader.loadInBackground();

                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Moves to the first row before reading, since a fresh cursor starts before the
                // first row.
                cursor.moveToFirst();

                String tempPicturePath = cursor.getString(column_index);
                cursor.close();

                Intent imageActivity = new Intent(this, ImageCommentActivity.class);
                imageActivity.putExtra("image_name", tempPicturePath);
                startActivityForResult(imageActivity, 1000);

            } else if (resultcode == RESULT_CANCELED) {
                // User cancelled the image capture
                Toast.makeText(getApplicationContext(), "User cancelled image capture", Toast.LENGTH_SHORT).show();

            } else {
                // Image capture failed, advise user
                Toast.makeText(getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
            }
        }


        if (requestCode == 1000) {
            if (resultcode == RESULT_OK) {
                // Upload the commented image and post it to the chat
                comment = data.getStringExtra("comment");
                photoUrl = data.getStringExtra("image");
                imageName = data.getStringExtra("image_name");

                //Image upload handler
                ImageUploadTask task = new ImageUploadTask(this, this, photoUrl, imageName, comment);
                // The upload starts and the chat message is posted in the same step, without
                // waiting for the upload to finish.
                task.execute(new String[0]);

                // Packs the URL and comment into one text, so URL "u" with comment "hi" becomes
                // "<image>===u===hi".
                String actualMessage = "<image>===" + photoUrl + "===" + comment;

                Message newMessage = new Message(userName, actualMessage, ServerValue.TIMESTAMP, "default", userId, "Client", false);
                // Written exactly like sendMessage's text messages, with server time as both the
                // timestamp and the priority.
                messagesRef.push().setValue(newMessage, ServerValue.TIMESTAMP, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError != null) {
                            Log.d("error", firebaseError.getMessage().toString());
                        } else {
                            Log.d("Data saved", "successfully");
                        }
                    }
                });

            } else if (resultcode == RESULT_CANCELED) {
                // User cancelled the upload
                Toast.makeText(getApplicationContext(), "User cancelled upload", Toast.LENGTH_SHORT).show();

            } else {
                // Upload failed, advise user
                Toast.makeText(getApplicationContext(), "Sorry! Some error has occurred", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Create a File for saving an image
     */

    static File createImageFile() {
        // External sdcard location
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "GrowFit");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // An existing folder is reused. When the folder is missing and mkdirs fails, null is
            // returned, and showPhotoPicker turns that into a toast.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String mImageUrl = mediaStorageDir.getPath() + File.separator + "image.jpg";
        return new File(mImageUrl);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Grow Fit App");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Checkout Grow Self - chat based therapy. Download it from Play Store- http://link.example/app");
                // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                startActivity(Intent.createChooser(sendIntent, "Share via"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
