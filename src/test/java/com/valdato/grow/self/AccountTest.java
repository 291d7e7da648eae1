/*
 * Drives the sign-up, login, one-time-code and session screens under Robolectric, against the
 * servers that Url addresses. Each test fills in fields, calls the click handlers directly, and
 * uses waitFor to poll until a network callback has shown a toast, stored preferences or started
 * the next activity. Stored state is checked through grow() and AppState.userPrefs. Helpers.signUp
 * returns an already registered phone for tests that begin past registration.
 */
package com.valdato.grow.self;

import static com.valdato.grow.self.Helpers.app;
import static com.valdato.grow.self.Helpers.grow;
import static com.valdato.grow.self.Helpers.startedActivity;
import static com.valdato.grow.self.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.valdato.grow.self.Activity.LoginActivity;
import com.valdato.grow.self.Activity.MainActivity;
import com.valdato.grow.self.Activity.OTPActivity;
import com.valdato.grow.self.Activity.RegisterActivity;
import com.valdato.grow.self.services.HttpService;
import com.valdato.grow.self.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Returns only after the screen has stored a non-empty push registration id in myPref, so
     * later steps never race that background fetch.
     */
    private static RegisterActivity openRegister() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        waitFor("a push registration id", () -> !app().getSharedPreferences("myPref", 0).getString("PREF_GCM_REG_ID", "").isEmpty());
        return register;
    }

    private static void register(RegisterActivity register, String name, String phone) {
        ((EditText) register.findViewById(R.id.name)).setText(name);
        EditText phoneInput = register.findViewById(R.id.phone);
        phoneInput.setText(phone);
        // Focus is placed on the phone field, as typing would leave it, before the handler runs
        // with a null view.
        shadowOf(register).setCurrentFocus(phoneInput);
        register.onRegisterButtonClicked(null);
    }

    private static void login(LoginActivity login, String phone) {
        EditText phoneInput = login.findViewById(R.id.phone);
        phoneInput.setText(phone);
        shadowOf(login).setCurrentFocus(phoneInput);
        login.onLoginButtonClicked(null);
    }

    @Test
    public void pushRegistrationIdIsFetchedOnceAndKept() {
        openRegister();
        String id = app().getSharedPreferences("myPref", 0).getString("PREF_GCM_REG_ID", "");
        assertTrue(id, id.startsWith("com.valdato.grow.self:"));
        // A second open must reuse the stored id rather than fetch a new one, and the id must
        // start with the package name and a colon.
        openRegister();
        assertEquals(id, app().getSharedPreferences("myPref", 0).getString("PREF_GCM_REG_ID", ""));
    }

    @Test
    public void registerLogsInAndOpensOtp() {
        RegisterActivity register = openRegister();
        // newPhone gives a number that no account holds yet, which is why this first registration
        // succeeds.
        String phone = Helpers.newPhone();
        register(register, "Asha Rao", phone);
        waitFor("OTPActivity", () -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(OTPActivity.class.getName(), startedActivity(register).getComponent().getClassName());
        // Registering also logs the user in: the name, the phone as Uid and both tokens are stored
        // before the screen finishes.
        assertEquals("Asha Rao", grow().getString("name", null));
        assertEquals(phone, grow().getString("Uid", null));
        assertNotNull(grow().getString("JWT", null));
        assertNotNull(grow().getString("AccessToken", null));
        assertTrue(register.isFinishing());

        // Registering the same phone a second time must show the server's duplicate error as a
        // toast.
        RegisterActivity again = openRegister();
        register(again, "Asha Rao", phone);
        waitFor("the server's error", () -> "Mobile number has already been taken".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerRejectsBadNamesAndPhones() {
        RegisterActivity register = openRegister();
        // Each row is a name, a phone and the expected toast. A one-letter name or a name
        // containing a digit is rejected, and so are empty and non-numeric phones.
        String[][] cases = {{"", "9876543210", "Name cannot be blank"}, {"A", "9876543210", "Invalid Name"},
                {"Al1", "9876543210", "Invalid Name"}, {"Al", "", "Phone number cannot be blank"},
                {"Al", "abc", "Invalid Number"}};
        for (String[] c : cases) {
            register(register, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Each toast is checked right after the call with no waiting, so every row fails locally;
        // nothing is started and no Uid is stored.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(grow().getString("Uid", null));
    }

    @Test
    public void loginStoresTheSessionAndKeepsAnOpenRoom() throws Exception {
        String phone = Helpers.signUp("Ravi");
        // Opens a chat request for this user first, so that login finds an open room.
        String[] room = Helpers.callAs(phone, "POST", "/chat_requests", "goal_id=9");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login(login, phone);
        waitFor("OTPActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(OTPActivity.class.getName(), startedActivity(login).getComponent().getClassName());
        // Login must store a roomId and a chatRequestId that both appear in that element of the
        // request's result.
        assertTrue(room[5], room[5].contains(grow().getString("roomId", "none")));
        assertTrue(room[5], room[5].contains(grow().getString("chatRequestId", "none")));
        assertEquals(phone, grow().getString("Uid", null));
        assertEquals("Ravi", grow().getString("name", null));
        assertNotNull(grow().getString("Expiry", null));
    }

    @Test
    public void loginRejectsBadAndUnknownPhones() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login(login, "987654321");
        assertEquals("Phone number invalid", ShadowToast.getTextOfLatestToast());
        // A nine-digit number is refused locally at once, while a well-formed unregistered number
        // is refused by the server, so that toast has to be awaited.
        login(login, Helpers.newPhone());
        waitFor("Invalid Credentials", () -> "Invalid Credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(grow().getString("Uid", null));
    }

    @Test
    public void otpIsSentOnOpenAndOnResend() throws Exception {
        String phone = Helpers.signUp("Meera");
        OTPActivity otp = Robolectric.setupActivity(OTPActivity.class);
        // Opening the screen alone requests the first code, and sms(phone) lists the texts sent to
        // that number.
        waitFor("the first code", () -> smsCount(phone) == 1);
        View resend = otp.findViewById(R.id.resendOTP);
        otp.resendOTP(resend);
        assertEquals(View.INVISIBLE, resend.getVisibility());
        waitFor("the second code", () -> smsCount(phone) == 2);
    }

    /**
     * Wraps the checked exception so that the count can be used inside a waitFor lambda.
     */
    private static int smsCount(String phone) {
        try {
            return Helpers.sms(phone).length();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric records the service the handler starts but does not run it, so the test builds
     * the service from the captured intent and handles that intent itself.
     */
    private static void verify(OTPActivity otp, String code) {
        ((EditText) otp.findViewById(R.id.optText)).setText(code);
        otp.otpVerification(null);
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(HttpService.class, service).create().handleIntent();
    }

    @Test
    public void otpVerificationAcceptsOnlyTheCodeSent() throws Exception {
        String phone = Helpers.signUp("Kiran");
        OTPActivity otp = Robolectric.setupActivity(OTPActivity.class);
        waitFor("the code", () -> smsCount(phone) == 1);
        String text = Helpers.sms(phone).getString(0);
        // The code is taken as the last four characters of the text.
        String code = text.substring(text.length() - 4);

        // With the field empty, only a toast appears and no service is started.
        otp.otpVerification(null);
        assertEquals("Please enter the OTP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());

        // The wrong code is picked so it always differs from the real one: 1001 when the code is
        // 1000, and 1000 otherwise.
        verify(otp, code.equals("1000") ? "1001" : "1000");
        waitFor("Invalid OTP", () -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppState.userPrefs.isVerified());

        verify(otp, code);
        waitFor("MainActivity", () -> otp.isFinishing());
        assertTrue(AppState.userPrefs.isVerified());
        assertEquals(MainActivity.class.getName(), startedActivity(otp).getComponent().getClassName());

        // The dialog count stays the same, which shows that a verified user reopening this screen
        // goes straight to MainActivity without asking for a new code.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ActivityController<OTPActivity> again = Robolectric.buildActivity(OTPActivity.class).setup();
        assertEquals(MainActivity.class.getName(), startedActivity(again.get()).getComponent().getClassName());
        assertEquals("no new code is asked for", dialogs, ShadowDialog.getShownDialogs().size());
        again.destroy();
    }

    @Test
    public void skipOpensMain() throws Exception {
        Helpers.signUp("Nila");
        OTPActivity otp = Robolectric.setupActivity(OTPActivity.class);
        ((TextView) otp.findViewById(R.id.skip)).performClick();
        assertEquals(MainActivity.class.getName(), startedActivity(otp).getComponent().getClassName());
        assertTrue(otp.isFinishing());
    }

    @Test
    public void sessionCheckKeepsAWorkingTokenAndRejectsABadOne() throws Exception {
        String phone = Helpers.signUp("Tara");
        // With a valid stored JWT, the session check signs in to the database with the phone as
        // uid and leaves the screen open, starting nothing.
        ActivityController<MainActivity> kept = Robolectric.buildActivity(MainActivity.class).setup();
        Firebase root = new Firebase(Helpers.URL.getLoginFireUrl());
        waitFor("the sign-in", () -> root.getAuth() != null && phone.equals(root.getAuth().getUid()));
        assertFalse(kept.get().isFinishing());
        assertNull(startedActivity(kept.get()));
        kept.pause().stop().destroy();

        // commit writes synchronously, so the bad token is in place before the next screen reads
        // it.
        grow().edit().putString("JWT", "not-a-token").commit();
        MainActivity rejected = Robolectric.setupActivity(MainActivity.class);
        // A rejected token logs the user out: a toast appears, the screen finishes and
        // LoginActivity starts.
        waitFor("the logout", rejected::isFinishing);
        assertEquals("It seems that you have logged out. Please login again", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), startedActivity(rejected).getComponent().getClassName());
    }
}
