/*
 * Serves both as an entry in the in-memory scripted chat and as the record written to and read
 * from a room. The seven-argument constructor builds a stored room message, and the four-argument
 * one builds a scripted entry.
 */
package com.valdato.grow.self.Model;

/**
 * One chat message. Scripted messages live only in AppState.messages; room messages are stored in
 * the realtime database field by field and read back with DataSnapshot.getValue(Message.class).
 */
public class Message {
    public String name;
    public String message;
    /** ServerValue.TIMESTAMP when sent, the server's time in milliseconds (a Long) when read. */
    public Object timestamp;
    public String photoUrl;
    public String userId;
    public String userType;
    public boolean seen;
    /**
     * Marks an entry that the tests read as a typing placeholder rather than as text.
     */
    public boolean isLoading;

    /**
     * The empty constructor lets the database client create an instance before it fills in the
     * public fields.
     */
    public Message() {
    }

    public Message(String message, String userType, boolean isLoading, Object timestamp) {
        this.message = message;
        this.userType = userType;
        this.isLoading = isLoading;
        this.timestamp = timestamp;
    }

    public Message(String name, String message, Object timestamp, String photoUrl, String userId, String userType, boolean seen) {
        this.name = name;
        this.message = message;
        this.timestamp = timestamp;
        this.photoUrl = photoUrl;
        this.userId = userId;
        this.userType = userType;
        this.seen = seen;
    }

    public String getMessage() {
        return message;
    }

    public String getUserType() {
        return userType;
    }

    public String getUserId() {
        return userId;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public boolean getisLoading() {
        return isLoading;
    }
}
