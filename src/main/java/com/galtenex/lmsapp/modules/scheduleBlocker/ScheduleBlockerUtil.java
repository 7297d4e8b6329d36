/*
 * Two static helpers: one schedules a broadcast 30 seconds ahead, and one checks whether a service
 * with a given class name is running.
 */
package com.galtenex.lmsapp.modules.scheduleBlocker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ScheduleBlockerUtil {

    /**
     * Replaces any alarm for an equal PendingIntent with this request code, refreshing its extras;
     * it fires 30000 ms after now.
     */
    public static void setWaitAlarm(Context context, Intent intent, int uniqueCodeForBroadcastIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uniqueCodeForBroadcastIntent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pendingIntent);
    }

    public static boolean isServiceRunning(Context context, String name) {
        ActivityManager manager = (ActivityManager)  context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches fully qualified class names; from Android O this list holds only the caller's
        // own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (name.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
