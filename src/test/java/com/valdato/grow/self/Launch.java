/*
 * Opens SplashActivity on a fresh install with permissions granted, follows the one screen it
 * starts, if any, and prints that screen's simple class name without asserting anything.
 */
package com.valdato.grow.self;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valdato.grow.self.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command (not part of the test suite): opens the launcher on a fresh install
 * with its permissions granted, follows where it routes and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Helpers.grantPermissions();
        Activity screen = Robolectric.setupActivity(SplashActivity.class);
        // One simulated second lets the launcher's delayed routing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // When nothing was started, the launcher itself is the screen printed.
        if (next != null) {
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
            // The reached screen also gets a simulated second for its own start-up work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    }
}
