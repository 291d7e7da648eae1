/*
 * Runs IssueActivity against the backend and realtime database with a freshly signed-up user.
 * Raising an issue stores a chat request id and a room in the preferences. It also writes the
 * request, the room's metadata and the user's room entry to the database. The screen then waits
 * for the request's acceptedBy child, or for thirty simulated seconds, before starting
 * MainActivity. A chat request id already in the preferences skips all of this.
 */
package com.valdato.grow.self;

import static com.valdato.grow.self.Helpers.grow;
import static com.valdato.grow.self.Helpers.input;
import static com.valdato.grow.self.Helpers.pass;
import static com.valdato.grow.self.Helpers.startedActivity;
import static com.valdato.grow.self.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.firebase.client.Firebase;
import com.valdato.grow.self.Activity.IssueActivity;
import com.valdato.grow.self.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IssueActivityTest {

    /**
     * Types the text and focuses the field as a tap would, then calls the send handler directly
     * with no view. The return is the request id the screen kept, or null when it raised nothing.
     */
    private static String raise(IssueActivity issue, String text) {
        EditText input = issue.findViewById(R.id.issue);
        input.setText(text);
        shadowOf(issue).setCurrentFocus(input);
        issue.createChatRoom(null);
        return grow().getString("chatRequestId", null);
    }

    private static Map<?, ?> request(String id) {
        return (Map<?, ?>) Helpers.read(Helpers.URL.getChatReqUrl() + "/" + id);
    }

    @Test
    public void anIssueWritesARoomAndARequestThenOpensTheChatWhenAccepted() throws Exception {
        String phone = Helpers.signUp("Hema");
        IssueActivity issue = Robolectric.setupActivity(IssueActivity.class);
        // Two spaces count as empty: nothing is raised and a toast asks for the issue.
        assertNull(raise(issue, "  "));
        assertEquals("Please enter your issue", ShadowToast.getTextOfLatestToast());

        String id = raise(issue, "I can't sleep");
        String room = grow().getString("roomId", null);
        // request reads afresh on each call, so every assertion checks the database itself.
        assertEquals("active", request(id).get("status"));
        assertEquals("I can't sleep", request(id).get("issue"));
        assertEquals(room, request(id).get("roomId"));
        Map<?, ?> metadata = (Map<?, ?>) Helpers.read(Helpers.URL.getRoommetadataUrl() + "/" + room);
        assertEquals(id, metadata.get("chatRequestId"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) metadata.get("members")).get(phone));
        assertEquals(room, ((Map<?, ?>) Helpers.read(Helpers.URL.getUserList() + "/" + phone + "/room")).get("id"));
        // No chat opens before the request is accepted.
        assertNull(startedActivity(issue));

        Map<String, Object> expert = new HashMap<>();
        expert.put("name", "Dr. Iyer");
        expert.put("id", "e5");
        // Writing acceptedBy is what the screen listens for; it then stores the expert name and
        // the Picked flag, starts the chat and finishes.
        new Firebase(Helpers.URL.getChatReqUrl() + "/" + id + "/acceptedBy").setValue(expert);
        waitFor("the chat", issue::isFinishing);
        Intent started = startedActivity(issue);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Dr. Iyer", grow().getString("ExpertName", null));
        assertTrue(grow().getBoolean("Picked", false));

        // The started intent is handed on so the chat opens as the screen asked; a message sent
        // there must land under room-messages for the same room.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        EditText message = (EditText) input(main, R.id.message_text);
        assertTrue(message.isShown());
        message.setText("Thank you, doctor");
        input(main, R.id.chatSendButton1).performClick();
        waitFor("the message in the issue's room", () -> {
            Object sent = Helpers.read(Helpers.URL.getLoginFireUrl() + "/chat/room-messages/" + room);
            return sent != null && ((Map<?, ?>) sent).values().stream()
                    .anyMatch(m -> "Thank you, doctor".equals(((Map<?, ?>) m).get("message")));
        });
    }

    @Test
    public void anUnansweredIssueIsMarkedAndOpensTheChat() throws Exception {
        Helpers.signUp("Indu");
        IssueActivity issue = Robolectric.setupActivity(IssueActivity.class);
        String id = raise(issue, "Stress at work");
        // Twenty-nine simulated seconds start nothing; the thirtieth starts the chat, and
        // afterwards the request's status turns unanswered.
        pass(29);
        assertNull(startedActivity(issue));
        pass(1);
        assertEquals(MainActivity.class.getName(), startedActivity(issue).getComponent().getClassName());
        waitFor("the unanswered mark", () -> "unanswered".equals(request(id).get("status")));
    }

    @Test
    public void aKeptRequestForwardsAtOnce() throws Exception {
        Helpers.signUp("Jaya");
        // Any kept request id, even a made-up one, makes the screen forward during setup without
        // raising anything.
        grow().edit().putString("chatRequestId", "earlier").commit();
        IssueActivity issue = Robolectric.setupActivity(IssueActivity.class);
        assertTrue(issue.isFinishing());
        assertEquals(MainActivity.class.getName(), startedActivity(issue).getComponent().getClassName());
    }
}
