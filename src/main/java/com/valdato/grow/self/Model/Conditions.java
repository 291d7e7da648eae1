/*
 * Sorts the current local time into three office states. Sunday is checked before the hour, so
 * noon on a Sunday gives 2, not 0.
 */
package com.valdato.grow.self.Model;

import java.util.Calendar;

/**
 * Office hours of the experts: 9 AM to 9 PM, Monday to Saturday, as the notice in activity_main
 * says.
 */
public class Conditions {

    /**
     * 0 inside office hours, 1 outside them, 2 on Sunday.
     */
    public int workHours() {
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            return 2;
        }
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // The hour runs 0 to 23 in the default time zone, so hour 20 gives 0 and hour 21 gives 1.
        return hour >= 9 && hour < 21 ? 0 : 1;
    }
}
