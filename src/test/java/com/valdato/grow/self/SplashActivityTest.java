/*
 * Checks where SplashActivity sends the user, based on granted permissions, the first-time flag,
 * the stored Uid, the verified state in AppState and connectivity. Each case launches the screen,
 * lets a simulated second pass for its routing, and reads the intent it started, or the dialog or
 * toast it showed instead.
 */
package com.valdato.grow.self;

import static com.valdato.grow.self.Helpers.app;
import static com.valdato.grow.self.Helpers.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valdato.grow.self.Activity.MainActivity;
import com.valdato.grow.self.Activity.OTPActivity;
import com.valdato.grow.self.Activity.RegisterActivity;
import com.valdato.grow.self.Activity.SplashActivity;
import com.valdato.grow.self.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static SplashActivity launch() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The tests rely on one simulated second being enough for the delayed routing to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    private static void keepUser(boolean verified) {
        // A kept user: first-time flag cleared, a Uid stored, and the verified state set in
        // AppState.
        app().getSharedPreferences("myPref.grow.firstTime", 0).edit().putBoolean("isFirstTime", false).commit();
        Helpers.grow().edit().putString("Uid", "9876543210").commit();
        AppState.userPrefs.setVerified(verified);
    }

    @Test
    public void freshInstallWithPermissionsOpensRegister() {
        // A Uid is stored but the first-time flag is not, so the install counts as fresh and the
        // Uid is removed.
        Helpers.grow().edit().putString("Uid", "9876543210").commit();
        Helpers.grantPermissions();
        SplashActivity splash = launch();
        assertEquals(RegisterActivity.class.getName(), startedActivity(splash).getComponent().getClassName());
        assertNull(Helpers.grow().getString("Uid", null));
    }

    @Test
    public void keptUserOpensOtpUntilVerifiedThenMain() {
        Helpers.grantPermissions();
        // Two launches in one test: unverified goes to OTP, and once verified the same user goes
        // to MainActivity.
        keepUser(false);
        assertEquals(OTPActivity.class.getName(), startedActivity(launch()).getComponent().getClassName());
        keepUser(true);
        assertEquals(MainActivity.class.getName(), startedActivity(launch()).getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreExplainedAndRequested() {
        // With no permissions granted, a rationale dialog names all three.
        SplashActivity splash = launch();
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You need to grant access to Use Camera, Read External Storage, Write External Storage",
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button requests the permissions with code 124, and Robolectric records that
        // as a started ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(124, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, startedActivity(splash).getAction());

        Helpers.grantPermissions();
        // Granting and then reporting a result for code 124 resumes routing, here to
        // RegisterActivity.
        splash.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RegisterActivity.class.getName(), startedActivity(splash).getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionClosesTheSplash() {
        SplashActivity splash = launch();
        // One denial among the results is enough to toast, finish and start nothing.
        splash.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("You have not granted required location permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(startedActivity(splash));
    }

    @Test
    public void noConnectionShowsTheAlertAndStays() {
        Helpers.grantPermissions();
        // With a null active network, the screen shows an alert and routes nowhere.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You don't have an internet connection.", shadowOf(alert).getMessage().toString());
        assertEquals("No Internet Connection", shadowOf(alert).getTitle().toString());
        assertNull(startedActivity(splash));
    }
}
