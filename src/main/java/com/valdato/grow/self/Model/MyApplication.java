/*
 * Runs once per process before any screen opens. It records itself as the singleton, creates the
 * shared user preferences and prepares the database client, and activities rely on all three being
 * ready. The chat request id, the picked state and the notification flags live here only in
 * memory, so they are lost when the process ends.
 */
package com.valdato.grow.self.Model;

import android.app.Application;

import com.firebase.client.Config;
import com.firebase.client.Firebase;
import com.google.android.gms.analytics.Tracker;
import com.valdato.grow.self.state.AppState;
import com.valdato.grow.self.util.UserPreferences;

/**
 * Creates the process-wide state that the screens and tasks share, and holds the chat state of
 * the current expert request.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private Tracker tracker;
    private String chatReqId;
    private boolean chatReqPicked;
    private String roomId;
    private boolean notificationFlag;
    private boolean notficationFlagExpert;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance returns this object to any code that runs later; before
        // onCreate runs, getInstance returns null.
        instance = this;
        AppState.userPrefs = new UserPreferences(this);
        // The database client needs this context before any reference is used, and that includes
        // reading the default config below.
        Firebase.setAndroidContext(this);
        // The client allows authWithCustomToken and unauth on a database outside *.firebaseio.com
        // only once an authentication server is named. The database checks custom tokens itself,
        // so it is named as that server, once a process.
        Config config = Firebase.getDefaultConfig();
        if (!config.isCustomAuthenticationServerSet()) {
            config.setAuthenticationServer(new Url().getLoginFireUrl());
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public MyApplication createInstance() {
        return instance;
    }

    /**
     * Synchronized so that two first calls at the same time create only one tracker, which every
     * later call then returns.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public String getChatReqId() {
        return chatReqId;
    }

    public void setChatReqId(String chatReqId) {
        this.chatReqId = chatReqId;
    }

    public boolean getChatReqPicked() {
        return chatReqPicked;
    }

    public void setChatReqPicked(boolean chatReqPicked) {
        this.chatReqPicked = chatReqPicked;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean getNotificationFlag() {
        return notificationFlag;
    }

    public void setNotificationFlag(boolean notificationFlag) {
        this.notificationFlag = notificationFlag;
    }

    public boolean getNotficationFlagExpert() {
        return notficationFlagExpert;
    }

    public void setNotficationFlagExpert(boolean notficationFlagExpert) {
        this.notficationFlagExpert = notficationFlagExpert;
    }
}
