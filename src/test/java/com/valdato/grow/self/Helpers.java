/*
 * Test support for the Robolectric tests. It drives the main looper and the simulated clock so the
 * app's tasks, timers and database callbacks get to run, and it talks HTTP to the backend named by
 * Url to make a signed-up user. signUp must run before callAs or keepRoom, because those read the
 * tokens that signUp stores in the preferences grow() opens; keepRoom then stores the room the
 * chat screen uses. read polls realtime-database values through waitFor, and clockAt changes the
 * process-wide default time zone.
 */
package com.valdato.grow.self;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.valdato.grow.self.Activity.MainActivity;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.state.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: waiting on the app's background work, and a user signed up through the stub
 * backend.
 */
final class Helpers {
    /**
     * One Url shared by every test: its register URL gives the base address, and the tests build
     * realtime-database paths from its other getters.
     */
    static final Url URL = new Url();
    /**
     * The register URL with its "/users/register" suffix removed, so call can append any API path
     * to it.
     */
    private static final String API = URL.getRegisterUrl().replace("/users/register", "");
    private static final Random random = new Random();

    private Helpers() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The preferences that the screens and tasks share. */
    static SharedPreferences grow() {
        // Mode 0 is Context.MODE_PRIVATE; the name has to match the one the app opens, or the
        // tests and the app would see different stores.
        return app().getSharedPreferences("myPref.Grow", 0);
    }

    /** Runs the main looper until the condition holds; the app's tasks and database run meanwhile. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is twenty seconds of wall-clock time, not simulated time, because the
        // awaited work runs on other threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is drained before each check, so callbacks already posted to it have run
            // by the time the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, and that is what ends the loop on a timeout.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // A short real pause lets background threads make progress before the next round.
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the app's timers run, a second at a time, until the condition holds. */
    static int passUntil(String what, BooleanSupplier condition) {
        // The condition is checked before each simulated second, so the result is how many seconds
        // had to pass: 0 if it already holds, at most 119.
        for (int seconds = 0; seconds < 120; seconds++) {
            if (condition.getAsBoolean()) return seconds;
            pass(1);
        }
        fail("timed out waiting for " + what);
        // Never reached, because fail throws; Java still requires a return here.
        return -1;
    }

    /** Lets the app's timers run for the given seconds, with its background work. */
    static void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // idleFor moves the simulated clock by one second and runs the main-looper tasks that
            // fall due. The real 30 ms sleep gives background threads time to post their results,
            // and the final idle runs those posts before the next second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sets the local clock's zone so that it is now the given day and hour; tests put it back. */
    static void clockAt(int dayOfWeek, int hour) {
        // The UTC calendar starts at the current moment and only its day and hour change, so
        // minutes and seconds carry over; the zone offset is target minus now. For example, now
        // Monday 10:00 UTC and target Wednesday 14:00 gives 52 hours, 187,200,000 ms, so local
        // time reads Wednesday 14:00. Within the calendar's week the offset stays under seven days
        // either way, which fits the int cast. This sets the JVM-wide default zone.
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        target.set(Calendar.HOUR_OF_DAY, hour);
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - System.currentTimeMillis()), "test"));
    }

    static void grantPermissions() {
        // Grants the three permissions the launcher's rationale dialog names, so launches go
        // straight to routing.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static String newPhone() {
        // Ten digits: "9", then nextInt below one billion zero-padded to nine digits. For example,
        // 4521 gives 9000004521, so each call normally gives a new user.
        return "9" + String.format("%09d", random.nextInt(1000000000));
    }

    /** A view of the chat screen's content frame, where the scripted rows and the message box go. */
    static View input(MainActivity main, int id) {
        // Searching inside the frame limits the lookup to the views placed there.
        return main.findViewById(R.id.content_frame).findViewById(id);
    }

    static Intent startedActivity(Activity activity) {
        // Each call takes the next started intent off Robolectric's queue, so a second call
        // returns the one after it, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls the stub backend; returns the status, the Jwt-Token, Access-Token, Client and Expiry headers, and the body. */
    static String[] call(String method, String path, String form, String... headers) throws Exception {
        // Paths under /sms/ go to the server root: "/api/v1" is dropped from the base before the
        // path is appended.
        HttpURLConnection c = (HttpURLConnection) new URL((path.startsWith("/sms/") ? API.replace("/api/v1", "") : API) + path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(20000);
        // Headers come as name, value pairs; an odd count reads past the end of the array.
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        // With a form, output is switched on and its UTF-8 bytes are written before the status is
        // read; a null form sends no body.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and blocks until the reply's status arrives.
        int status = c.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Statuses of 400 and above arrive on the error stream, so failed calls still return their
        // body.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(body);
        }
        // Slot 0 is the status as text, slots 1 to 4 are the headers in the order named (null when
        // absent), and slot 5 is the body; callers index into this array.
        return new String[]{String.valueOf(status), c.getHeaderField("Jwt-Token"), c.getHeaderField("Access-Token"),
                c.getHeaderField("Client"), c.getHeaderField("Expiry"), body.toString("UTF-8")};
    }

    /**
     * Registers and logs in a new user through the stub backend and keeps what LoginTask keeps, as
     * after a login; the preferences it leaves are the app's own.
     */
    static String signUp(String name) throws Exception {
        String phone = newPhone();
        // The name is URL-encoded because it may hold spaces; the phone is digits only.
        String form = "name=" + URLEncoder.encode(name, "UTF-8") + "&mobile_number=" + phone + "&device_id=test";
        // The register reply is not read; login returns the tokens in its headers and the user id
        // under data.id in its body.
        call("POST", "/users/register", form);
        String[] login = call("POST", "/users/login", "mobile_number=" + phone + "&device_id=test");
        JSONObject data = new JSONObject(login[5]).getJSONObject("data");
        // Clearing the first-time flag keeps the launcher from treating this as a fresh install,
        // which SplashActivityTest shows removes the stored Uid.
        app().getSharedPreferences("myPref.grow.firstTime", 0).edit().putBoolean("isFirstTime", false).commit();
        // commit rather than apply, so the values are written before this returns and before any
        // screen under test reads them.
        grow().edit()
                .putString("name", name).putString("JWT", login[1]).putString("AccessToken", login[2])
                .putString("ClientToken", login[3]).putString("Expiry", login[4]).putString("Uid", phone)
                .putString("id", data.getString("id")).commit();
        // AppState also keeps the phone, alongside the preferences.
        AppState.userPrefs.setPhone(phone);
        return phone;
    }

    /** Asks the backend for an expert room as the signed-up user and keeps it, as ActiveRoomTask does. */
    static void keepRoom(String phone) throws Exception {
        // callAs authenticates with the tokens signUp stored, so signUp must come first; room_id
        // and chat_request_id come from the reply's body object.
        JSONObject body = new JSONObject(callAs(phone, "POST", "/chat_requests", "goal_id=9")[5]).getJSONObject("body");
        grow().edit().putString("roomId", body.getString("room_id"))
                .putString("chatRequestId", body.getString("chat_request_id")).commit();
    }

    /** Calls the backend as the signed-up user. */
    static String[] callAs(String phone, String method, String path, String form) throws Exception {
        SharedPreferences p = grow();
        // The tokens are read from the preferences at call time, so a value changed there is what
        // gets sent; a missing one reads as null.
        return call(method, path, form, "Uid", phone, "Access-Token", p.getString("AccessToken", null),
                "Client", p.getString("ClientToken", null));
    }

    /** The texts that the SMS stand-in sent to the number. */
    static JSONArray sms(String phone) throws Exception {
        // The body must be a JSON array, or the constructor throws.
        return new JSONArray(call("GET", "/sms/" + phone, null)[5]);
    }

    /** The value at a path of the realtime database, read through the app's own client. */
    static Object read(String url) {
        // Set by the listener's callback and polled by waitFor, hence an atomic holder.
        AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        new Firebase(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot.set(dataSnapshot);
            }

            // A cancelled read stores nothing, so read then fails on waitFor's timeout.
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        waitFor("a read of " + url, () -> snapshot.get() != null);
        // getValue returns maps for objects, which is why callers cast to Map, and null when
        // nothing is at the path.
        return snapshot.get().getValue();
    }
}
