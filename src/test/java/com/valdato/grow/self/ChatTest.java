/*
 * Exercises MainActivity's scripted onboarding, the expert request and its escalation, the room
 * chat, the expert's presence and the status banners. The scripted chat is read from
 * AppState.messages and the saved step from AppState.userPrefs. Request and room records are read
 * straight from the database through Helpers.read. Helpers.clockAt fixes the weekday and hour that
 * the office-hour checks see. pass and passUntil move time forward, and the seconds that passUntil
 * returns are checked against the escalation delay.
 */
package com.valdato.grow.self;

import static com.valdato.grow.self.Helpers.grow;
import static com.valdato.grow.self.Helpers.input;
import static com.valdato.grow.self.Helpers.pass;
import static com.valdato.grow.self.Helpers.passUntil;
import static com.valdato.grow.self.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.valdato.grow.self.Activity.MainActivity;
import com.valdato.grow.self.Model.Message;
import com.valdato.grow.self.state.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @After
    public void restoreClock() {
        // Setting the default zone to null restores the system zone, so one test's clock setup
        // does not leak into the next.
        TimeZone.setDefault(null);
    }

    private static String last() {
        // A loading entry is reported as (typing) so that assertions can tell the placeholder
        // apart from a real line.
        Message m = AppState.messages.get(AppState.messages.size() - 1);
        return m.getisLoading() ? "(typing)" : m.getMessage();
    }

    /**
     * Reads the line just before whatever sits last, which is either a placeholder or the user's
     * latest answer.
     */
    private static String beforeLast() {
        return AppState.messages.get(AppState.messages.size() - 2).getMessage();
    }

    private static TextView banner(MainActivity main) {
        return main.findViewById(R.id.notification);
    }

    @Test
    public void onboardingAsksKeepsTheAnswersAndUpdatesTheProfile() throws Exception {
        Helpers.signUp("Asha");
        // Wednesday at 10 gives a morning greeting and falls inside office hours.
        Helpers.clockAt(Calendar.WEDNESDAY, 10);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Each script line is preceded by a typing placeholder, which one pass replaces.
        assertEquals("(typing)", last());
        pass(1);
        assertEquals("Good morning, Asha! Welcome to Grow Self", beforeLast());
        assertEquals("(typing)", last());
        pass(1);
        assertTrue(beforeLast(), beforeLast().matches("I am \\w+, your personal counsellor\\."));
        pass(1);
        assertEquals("Ready to get started?", last());
        // input returns the answer control with that id that the script is showing now, or null
        // while none is shown.
        Button ready = (Button) input(main, R.id.actionButton);
        assertEquals("I'm ready", ready.getText().toString());
        ready.performClick();
        assertEquals("I'm ready", beforeLast());
        assertEquals("user", AppState.messages.get(AppState.messages.size() - 2).getUserType());
        pass(1);
        assertEquals("How old are you?", last());
        assertEquals(1, AppState.userPrefs.getStep());

        int shown = AppState.messages.size();
        // Done with an empty age adds no message.
        input(main, R.id.done).performClick();
        assertEquals(shown, AppState.messages.size());
        ((EditText) input(main, R.id.age)).setText("29");
        input(main, R.id.done).performClick();
        assertEquals("Age: 29 years.", beforeLast());
        assertEquals(29, AppState.userPrefs.getAge());
        // On this path the age answer moves the step from 1 to 3, and the gender answer then moves
        // it to 4.
        assertEquals(3, AppState.userPrefs.getStep());
        pass(1);
        assertEquals("Thanks. Please pick your gender", last());
        input(main, R.id.female).performClick();
        assertEquals("Female", beforeLast());
        // The gender is stored in lowercase while the chat shows it capitalised.
        assertEquals("female", AppState.userPrefs.getGender());
        assertEquals(4, AppState.userPrefs.getStep());
        pass(1);
        assertTrue(AppState.messages.stream().anyMatch(m -> "Just a minute while I note that.".equals(m.getMessage())));
        // The profile update is a network call, so the finished line is awaited; after it the step
        // is 9.
        waitFor("the profile update", () -> "Done".equals(beforeLast()));
        assertEquals(9, AppState.userPrefs.getStep());
        pass(1);
        assertEquals("Thank you. I'm connecting you with your specialist now...", last());
    }

    @Test
    public void reopeningResumesAtTheSavedStep() throws Exception {
        Helpers.signUp("Bina");
        // The step set before opening decides where the script resumes: 3 asks for gender, 2 for
        // age and 1 for the goal.
        AppState.userPrefs.setStep(3);
        MainActivity gender = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Thanks. Please pick your gender", last());
        assertTrue(input(gender, R.id.male) != null);

        AppState.userPrefs.setStep(2);
        MainActivity age = Robolectric.setupActivity(MainActivity.class);
        assertEquals("How old are you?", last());
        assertTrue(input(age, R.id.age) != null);

        AppState.userPrefs.setStep(1);
        MainActivity goals = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Would you like to tell me what's bothering you?", last());
        int shown = AppState.messages.size();
        // An empty goal is ignored, just as the empty age was.
        input(goals, R.id.done).performClick();
        assertEquals(shown, AppState.messages.size());
        ((EditText) input(goals, R.id.goal)).setText("Sleep");
        input(goals, R.id.done).performClick();
        // From step 1 the goal answer moves to step 2, and the age answer then moves to 3.
        assertEquals("Sleep", beforeLast());
        pass(1);
        assertEquals("How old are you?", last());
        assertEquals(2, AppState.userPrefs.getStep());
        ((EditText) input(goals, R.id.age)).setText("30");
        input(goals, R.id.done).performClick();
        assertEquals(3, AppState.userPrefs.getStep());
        pass(1);
        assertEquals("Thanks. Please pick your gender", last());
    }

    private static MainActivity requestExpert() throws Exception {
        Helpers.signUp("Chitra");
        Helpers.clockAt(Calendar.WEDNESDAY, 12);
        // Step 4 at noon on a Wednesday means opening the screen sends a chat request inside
        // office hours.
        AppState.userPrefs.setStep(4);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The stored request id appears asynchronously, so it is awaited before time moves on.
        waitFor("the chat request", () -> grow().getString("chatRequestId", null) != null);
        pass(1);
        return main;
    }

    private static String request() {
        // Database address of the current user's request, built from the stored chatRequestId.
        return Helpers.URL.getChatReqUrl() + "/" + grow().getString("chatRequestId", null);
    }

    @Test
    public void anExpertAcceptingOpensTheChat() throws Exception {
        MainActivity main = requestExpert();
        // The request record holds status active, goal 1 and the same room id that the app stored.
        assertEquals("active", Helpers.read(request() + "/status"));
        assertEquals("1", Helpers.read(request() + "/goalId"));
        assertEquals(grow().getString("roomId", null), Helpers.read(request() + "/roomId"));
        // No message field is shown before an expert accepts.
        assertNull(input(main, R.id.message_text));

        Map<String, Object> expert = new HashMap<>();
        expert.put("name", "Dr. Rao");
        expert.put("id", "e17");
        // Writing acceptedBy as a map of name and id is what the app treats as an expert
        // accepting.
        new Firebase(request() + "/acceptedBy").setValue(expert);
        waitFor("the expert chat", () -> input(main, R.id.message_text) != null);
        // Acceptance stores Picked along with the expert's name and id, and every dialog
        // eventually closes.
        assertTrue(grow().getBoolean("Picked", false));
        assertEquals("Dr. Rao", grow().getString("ExpertName", null));
        assertEquals("e17", grow().getString("ExpertId", null));
        waitFor("the dialogs to close", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void anUnansweredRequestIsEscalatedThenOpensWithTheBusyBanner() throws Exception {
        MainActivity main = requestExpert();
        // Twenty-eight seconds without an answer still leave the chat closed.
        pass(28);
        assertNull(input(main, R.id.message_text));
        // The unanswered request is then marked inactive with Picked false, and the chat opens no
        // sooner than 18 seconds later, under the busy banner.
        passUntil("the request marked inactive", () -> "inactive".equals(Helpers.read(request() + "/status")));
        assertFalse(grow().getBoolean("Picked", true));
        int waited = passUntil("the chat", () -> input(main, R.id.message_text) != null);
        assertTrue("opened after " + waited + " s", waited >= 18);
        assertEquals(View.VISIBLE, banner(main).getVisibility());
        assertEquals("Our specialists are super busy! We'll ping you right back.", banner(main).getText().toString());

        Map<String, Object> expert = new HashMap<>();
        expert.put("name", "Dr. Sen");
        expert.put("id", "e9");
        new Firebase(request() + "/acceptedBy").setValue(expert);
        // A late acceptance still opens the expert chat, and because there is no presence record
        // the offline banner shows.
        waitFor("the expert chat", () -> "Your coach is offline".equals(banner(main).getText().toString()));
        // The adapter instance is kept so the test can prove that the next acceptedBy change opens
        // no new chat.
        Object room = ((ListView) main.findViewById(R.id.listView)).getAdapter();
        expert.put("name", "Dr. Sen, MD");
        new Firebase(request() + "/acceptedBy").setValue(expert);
        // This read is a round trip made after the write and before the adapter is compared.
        Helpers.read(request() + "/acceptedBy");
        assertSame("the ended request opens no chat again", room, ((ListView) main.findViewById(R.id.listView)).getAdapter());
    }

    /**
     * Signs up, keeps a room for that user, writes the given messages into it and only then opens
     * the screen, so the messages arrive as earlier history.
     */
    private static MainActivity openRoom(String name, Message... earlier) throws Exception {
        Helpers.keepRoom(Helpers.signUp(name));
        for (Message m : earlier) {
            // A userId of "me" is replaced by the stored id so that the message counts as the
            // user's own.
            if ("me".equals(m.userId)) m.userId = grow().getString("id", null);
            messages().push().setValue(m);
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static Firebase messages() {
        // Room messages live under room-messages, keyed by the stored roomId.
        return new Firebase(Helpers.URL.getLoginFireUrl() + "/chat/room-messages/" + grow().getString("roomId", null));
    }

    @Test
    public void theRoomLoadsInTimeOrderMarksExpertMessagesSeenAndSends() throws Exception {
        Helpers.clockAt(Calendar.WEDNESDAY, 12);
        long now = System.currentTimeMillis();
        // The messages are pushed out of order with timestamps 1000, 3000 and 2000 ms ago, so they
        // must list as Earlier, then the picture, then Later.
        MainActivity main = openRoom("Devi",
                new Message("Dr. Rao", "Later", now - 1000, "default", "e17", "Expert", false),
                new Message("Devi", "Earlier", now - 3000, "default", "me", "Client", false),
                new Message("Devi", "<image>===/no/such.jpg===Lunch", now - 2000, "default", "me", "Client", false));
        ListView list = main.findViewById(R.id.listView);
        waitFor("the earlier messages", () -> list.getAdapter().getCount() == 3);
        String id = grow().getString("id", null);
        assertEquals("Earlier", ((Message) list.getAdapter().getItem(0)).getMessage());
        assertEquals("Later", ((Message) list.getAdapter().getItem(2)).getMessage());

        // The user's own text row shows the message layout, with the picture layout gone.
        View own = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, own.findViewById(R.id.messageLayout).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.picLayout).getVisibility());
        // Text shaped as <image>===path===comment shows as a picture with its comment, which here
        // is Lunch.
        View picture = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.picLayout).getVisibility());
        assertEquals("Lunch", ((TextView) picture.findViewById(R.id.comment)).getText().toString());
        // The expert's row uses a layout that has no picture part.
        View other = list.getAdapter().getView(2, null, list);
        assertNull(other.findViewById(R.id.picLayout));
        assertEquals("Later", ((TextView) other.findViewById(R.id.message_text_view)).getText().toString());
        // Showing an expert's message must set its seen flag to true in the database.
        waitFor("the seen flag", () -> Boolean.TRUE.equals(((Map<?, ?>) Helpers.read(messages().toString())).values().stream()
                .filter(m -> "Expert".equals(((Map<?, ?>) m).get("userType"))).findFirst().map(m -> ((Map<?, ?>) m).get("seen")).get()));

        EditText text = (EditText) input(main, R.id.message_text);
        // Whitespace-only text sends nothing, which is why the count reaches only 4 after the real
        // message clears the field.
        text.setText("   ");
        input(main, R.id.chatSendButton1).performClick();
        text.setText("Hello coach");
        input(main, R.id.chatSendButton1).performClick();
        assertEquals("", text.getText().toString());
        waitFor("the sent message", () -> list.getAdapter().getCount() == 4);
        Message sent = (Message) list.getAdapter().getItem(3);
        assertEquals("Hello coach", sent.getMessage());
        assertEquals(id, sent.getUserId());
        // The sent message carries the user id and comes back with a Long server timestamp.
        assertTrue(sent.getTimestamp() instanceof Long);
        text.setText("By keyboard");
        // The keyboard's send action sends as well.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("the keyboard's message", () -> list.getAdapter().getCount() == 5);

        // Opening the room leaves exactly one online entry for the user, plus a client-online
        // entry under the name that holds the user id.
        assertEquals(1, ((Map<?, ?>) Helpers.read(Helpers.URL.getUserList() + "/" + id + "/online")).size());
        Map<?, ?> entry = (Map<?, ?>) ((Map<?, ?>) Helpers.read(Helpers.URL.getClientOnlineStatus() + "/Devi")).values().iterator().next();
        assertEquals(id, entry.get("id"));
    }

    @Test
    public void theExpertsPresenceShowsAndHidesTheOfflineBanner() throws Exception {
        Helpers.clockAt(Calendar.WEDNESDAY, 12);
        Map<String, Object> expert = new HashMap<>();
        expert.put("name", "Dr. Rao");
        // A fresh expert id on each run keeps presence records from earlier runs out of the check.
        expert.put("id", "e" + System.nanoTime());
        Helpers.keepRoom(Helpers.signUp("Esha"));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        new Firebase(request() + "/acceptedBy").setValue(expert);
        waitFor("the offline banner", () -> "Your coach is offline".equals(banner(main).getText().toString()));
        assertEquals(View.VISIBLE, banner(main).getVisibility());
        // A session entry under the expert's presence record hides the offline banner.
        new Firebase(Helpers.URL.getExpertOnlineStatus() + "/" + expert.get("id") + "/sessions/s1").setValue(true);
        waitFor("the expert online", () -> banner(main).getVisibility() == View.GONE);

        // Once the screen is destroyed, removing the session, renaming the expert and sending a
        // message change nothing that it shows or stores.
        screen.pause().stop().destroy();
        new Firebase(Helpers.URL.getExpertOnlineStatus() + "/" + expert.get("id") + "/sessions/s1").removeValue();
        expert.put("name", "Dr. Rao, MD");
        new Firebase(request() + "/acceptedBy").setValue(expert);
        messages().push().setValue(new Message("Dr. Rao", "Still there?", System.currentTimeMillis(), "default", "e1", "Expert", false));
        // This read lets the writes above make a round trip before the unchanged state is checked.
        Helpers.read(messages().toString());
        assertEquals(View.GONE, banner(main).getVisibility());
        assertEquals("Dr. Rao", grow().getString("ExpertName", null));
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void bannersFollowOfficeHoursAndTheRequest() throws Exception {
        Helpers.clockAt(Calendar.WEDNESDAY, 12);
        // An open room with no expert, at noon on a Wednesday, shows the busy banner.
        MainActivity busy = openRoom("Farah");
        waitFor("the busy banner", () -> banner(busy).getText().toString().startsWith("Our specialists are super busy!"));
        assertEquals(View.VISIBLE, banner(busy).getVisibility());

        // At hour 22 workHours gives 1, so the office-hours banner shows.
        Helpers.clockAt(Calendar.WEDNESDAY, 22);
        MainActivity closed = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, banner(closed).getVisibility());
        assertEquals("Our office hours are 9 AM to 9 PM, Monday to Saturday. Kindly leave a message", banner(closed).getText().toString());

        // Sunday gives workHours 2 and the closed-on-Sunday banner, whatever the hour.
        Helpers.clockAt(Calendar.SUNDAY, 12);
        MainActivity sunday = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, banner(sunday).getVisibility());
        assertEquals("Our office is closed on Sunday. Kindly leave a message", banner(sunday).getText().toString());
    }
}
