/*
 * Builds every address by appending a fixed path to one of two bases, so each getter returns a new
 * string made of base plus path. Database paths all sit under /chat, and API paths sit under the
 * API base.
 */
package com.valdato.grow.self.Model;

/**
 * Addresses of the realtime database and of the backend API. Both bases point at this machine,
 * where stubs/serve runs the servers; the system properties grow.firebase.url and grow.api.url
 * move them.
 */
public class Url {
    /**
     * Read once when the class loads, so setting the property afterwards changes nothing. The
     * bases have no trailing slash because every appended path starts with one.
     */
    private static final String FIREBASE = System.getProperty("grow.firebase.url", "http://localhost:5000");
    private static final String API = System.getProperty("grow.api.url", "http://localhost:5001/api/v1");

    /**
     * Returns the bare database root. MyApplication names it as the authentication server, and the
     * tests use it as the root reference.
     */
    public String getLoginFireUrl() {
        return FIREBASE;
    }

    public String getChatReqUrl() {
        return FIREBASE + "/chat/chat-requests";
    }

    public String getRoommetadataUrl() {
        return FIREBASE + "/chat/room-metadata";
    }

    public String getUserList() {
        return FIREBASE + "/chat/users";
    }

    public String getClientOnlineStatus() {
        return FIREBASE + "/chat/clients-online";
    }

    public String getExpertOnlineStatus() {
        return FIREBASE + "/chat/experts";
    }

    public String getRegisterUrl() {
        return API + "/users/register";
    }

    public String getLoginSystemUrl() {
        return API + "/users/login";
    }

    public String getOtpInitiate() {
        return API + "/otp/initiate";
    }

    public String getOtpVerify() {
        return API + "/otp/verify";
    }

    public String getSetUserProfileUrl() {
        return API + "/users/profile";
    }

    public String getSysChatRequestURL() {
        return API + "/chat_requests";
    }

    public String getSysActiveRoomUrl() {
        return API + "/chat_requests/active_room";
    }

    public String getEscalationURL() {
        return API + "/chat_requests/escalate";
    }

    public String getUploadImageUrl() {
        return API + "/uploaded_resources";
    }
}
