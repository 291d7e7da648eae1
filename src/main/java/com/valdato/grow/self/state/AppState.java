/*
 * Process-wide static fields that any screen can read or write.
 */
package com.valdato.grow.self.state;

import com.valdato.grow.self.Model.Message;

import java.util.ArrayList;
import java.util.List;

public class AppState {
    public static int age;
    public static com.valdato.grow.self.util.UserPreferences userPrefs;
    public static String gender;
    public static int rank;
    public static String phone;
    public static String title;
    public static String subtitle;
    public static int level;
    public static String label;
    public static int score;
    /**
     * This list is read directly by MessageAdapter, so adding to it changes what that adapter
     * shows after its next refresh.
     */
    public static List<Message> messages = new ArrayList<Message>();
}
