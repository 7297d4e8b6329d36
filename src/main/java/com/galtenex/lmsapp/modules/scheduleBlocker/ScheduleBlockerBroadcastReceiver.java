/*
 * Handles snooze alarms for the schedule blocker. When a broadcast with the snooze action arrives
 * and the blocker service is not running, it starts that service in the foreground with all the
 * broadcast's extras. If the service is still running, it increments the snooze count in the
 * extras and re-arms the alarm through ScheduleBlockerUtil, up to a fixed limit, after which the
 * request is dropped.
 */
package com.galtenex.lmsapp.modules.scheduleBlocker;

import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.SNOOZED_BROADCAST;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.SNOOZED_COUNT;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.UNIQUE_CODE_FOR_BROADCAST;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class ScheduleBlockerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts with any other action, or with no action, are ignored.
            if (intent.getAction() != null && intent.getAction().equals(SNOOZED_BROADCAST)) {
                if (!ScheduleBlockerUtil.isServiceRunning(context, ScheduleBlockerService.class.getName())) {
                    Intent startServiceIntent = new Intent(context, ScheduleBlockerService.class);
                    // Copying every extra gives the service the same lead details the module put
                    // on the broadcast.
                    startServiceIntent.putExtras(intent);
                    ContextCompat.startForegroundService(context, startServiceIntent);
                } else {
                    // A missing count is treated as 1, the value the module sets on the first
                    // alarm.
                    int count = intent.getIntExtra(SNOOZED_COUNT, 1);
                    int uniqueCode = intent.getIntExtra(UNIQUE_CODE_FOR_BROADCAST, -1);
                    // Starting from 1, re-arms carry counts 2, 3 and 4. A broadcast that arrives
                    // with count 4 while the service is still running is not re-armed, so it is
                    // re-armed at most three times.
                    if (count <= 3) {
                        intent.putExtra(SNOOZED_COUNT, count + 1);
                        ScheduleBlockerUtil.setWaitAlarm(context, intent, uniqueCode);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed so a failure here does not crash the receiver.
            e.printStackTrace();
        }
    }

    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScheduleBlockerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void setWaitAlarm(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int uniqueCodeForBroadcast = intent.getIntExtra(UNIQUE_CODE_FOR_BROADCAST, -1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uniqueCodeForBroadcast, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (30 * 1000), pendingIntent);
    }
}
