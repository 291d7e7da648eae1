/*
 * Reads and writes one user's profile values in the private shared-preferences file
 * "pref.grow.user". One editor is created in the constructor and reused by every setter. Each
 * setter commits its change at once, and each getter falls back to 0, null or false when its key
 * has never been stored. Some keys, such as alias, weight, height, exercise and diet, have only
 * getters here, and rank has only a setter.
 */
package com.valdato.grow.self.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int mode = Context.MODE_PRIVATE;

    public UserPreferences(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("pref.grow.user", mode);
        // This one editor is shared by all setters, so an uncommitted change from one setter would
        // go out with the next commit.
        prefsEditor = prefs.edit();
    }

    public String getAlias() {
        return prefs.getString("alias", null);
    }

    public void setAge(int age) {
        prefsEditor.putInt("age", age);
        // commit writes synchronously and returns a success flag that is ignored here.
        prefsEditor.commit();
    }

    public int getAge() {
        return prefs.getInt("age", 0);
    }

    public void setGender(String gender) {
        prefsEditor.putString("gender", gender);
        prefsEditor.commit();
    }

    public String getGender() {
        return prefs.getString("gender", null);
    }

    public int getWeight() {
        return prefs.getInt("weight", 0);
    }

    public int getHeight() {
        return prefs.getInt("height", 0);
    }

    public String getExercise() {
        return prefs.getString("exercise", null);
    }

    public String getDiet() {
        return prefs.getString("diet", null);
    }

    public void setQuestionsAsked(int questionsAsked) {
        prefsEditor.putInt("q_asked", questionsAsked);
        prefsEditor.commit();
    }

    public int getQuestionsAsked() {
        return prefs.getInt("q_asked", 0);
    }

    public void setGoals(int goals) {
        prefsEditor.putInt("goals", goals);
        prefsEditor.commit();
    }

    public int getGoals() {
        return prefs.getInt("goals", 0);
    }

    /**
     * Returns a boxed Boolean, which is false when the key has never been stored.
     */
    public Boolean isVerified() {
        return prefs.getBoolean("is_verified", false);
    }

    public void setVerified(Boolean isVerified) {
        prefsEditor.putBoolean("is_verified", isVerified);
        prefsEditor.commit();
    }

    public void setPhone(String phone) {
        prefsEditor.putString("phone", phone);
        prefsEditor.commit();
    }

    public String getPhone() {
        return prefs.getString("phone", null);
    }

    /**
     * The user's id towards the backend is the phone number.
     */
    public String getUid() {
        // Returns null until setPhone has stored a number.
        return getPhone();
    }

    public void setStep(int step) {
        prefsEditor.putInt("step", step);
        prefsEditor.commit();
    }

    public int getStep() {
        return prefs.getInt("step", 0);
    }

    public void setRank(int rank) {
        prefsEditor.putInt("rank", rank);
        prefsEditor.commit();
    }
}
