/*
 * Carries one expert request as five public string fields, which the constructor fills in the
 * order given. It has no no-argument constructor and no getters.
 */
package com.valdato.grow.self.Model;

/**
 * A request for an expert, stored under the chat-request address; the expert side answers it with
 * acceptedBy.
 */
public class ChatRequests {
    public String roomId;
    public String name;
    public String issue;
    public String uid;
    public String status;

    public ChatRequests(String roomId, String name, String issue, String uid, String status) {
        this.roomId = roomId;
        this.name = name;
        this.issue = issue;
        this.uid = uid;
        this.status = status;
    }
}
