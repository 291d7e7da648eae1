/*
 * Static helpers for a time-of-day greeting, hiding the soft keyboard, and picking a random name.
 */
package com.valdato.grow.self.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;
import java.util.Random;

public class AppUtils {
    public static String getGreeting() {
        String greeting = "";
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY runs 0 to 23 and the three bands cover all of it, so a greeting is always
        // set. Example: 15 gives afternoon and 16 gives evening.
        if (hour >= 0 && hour < 12) {
            greeting = "Good morning";
        } else if (hour >= 12 && hour < 16) {
            greeting = "Good afternoon";
        } else if (hour >= 16 && hour < 24) {
            greeting = "Good evening";
        }
        return greeting;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed through the window token of the focused view.
        View focusedView = activity.getCurrentFocus();
        // Nothing to hide when no view has focus
        if (focusedView != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }


    public static String getRandomName() {
       String names[]={"Sifi","Nikkie","Argo","Ricky","Stella","Nav","Vinny"};
        Random r=new Random();
        // Each call picks one of seven names with equal odds, using a new Random.
        return names[r.nextInt(names.length)];
    }
}
