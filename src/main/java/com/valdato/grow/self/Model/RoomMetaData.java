/*
 * Holds a room's eight public fields, all set by one constructor in order. createdAt is typed
 * Object like Message.timestamp, and members maps Long keys to Boolean flags.
 */
package com.valdato.grow.self.Model;

import java.util.Map;

/**
 * A chat room as stored under the room-metadata address.
 */
public class RoomMetaData {
    public String roomId;
    public String name;
    public String issue;
    public String status;
    public String uid;
    public Object createdAt;
    public String chatRequestId;
    public Map<Long, Boolean> members;

    public RoomMetaData(String roomId, String name, String issue, String status, String uid, Object createdAt, String chatRequestId, Map<Long, Boolean> members) {
        this.roomId = roomId;
        this.name = name;
        this.issue = issue;
        this.status = status;
        this.uid = uid;
        this.createdAt = createdAt;
        this.chatRequestId = chatRequestId;
        this.members = members;
    }
}
