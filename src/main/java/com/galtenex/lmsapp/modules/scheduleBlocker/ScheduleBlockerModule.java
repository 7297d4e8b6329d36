/*
 * React Native entry point for the schedule blocker. showBlocker waits 500 ms, then starts
 * ScheduleBlockerService in the foreground with the lead details as extras. If the service is
 * already running, it instead schedules a snooze broadcast through ScheduleBlockerUtil with the
 * same extras and a count of 1, which ScheduleBlockerBroadcastReceiver handles later. The
 * constructor also registers a local receiver that relays "LOG_EVENT" intents to JS as LOG_EVENT
 * device events.
 */
package com.galtenex.lmsapp.modules.scheduleBlocker;

import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.CITY_NAME;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.DEEP_LINK;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.ENQUIRY_ID;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.ID;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.LANGUAGE_CODE;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.MODEL_NAME;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.NAME;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.PHONE_NUMBER;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.SNOOZED_BROADCAST;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.SNOOZED_COUNT;
import static com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerConstant.UNIQUE_CODE_FOR_BROADCAST;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ScheduleBlockerModule extends ReactContextBaseJavaModule {

    public ReactContext reactContext = null;

    public ScheduleBlockerModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        // LocalBroadcastManager only delivers intents sent within this app's process. Only the
        // NAME extra is forwarded to JS.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                WritableMap amplitudeMap = Arguments.createMap();
                amplitudeMap.putString(NAME, intent.getStringExtra(NAME));
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LOG_EVENT", amplitudeMap);
            }
        }, new IntentFilter("LOG_EVENT"));
    }

    @ReactMethod
    public void showBlocker(final String name, final String cityName, final String modelName, final String phoneNumber,
                            final int id, final String enquiryId, final String langCode, final String deepLink) {
        // A no-argument Handler binds to the looper of the thread calling showBlocker, so run
        // executes on that thread after the 500 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The running check happens inside the delayed task, so it reflects the service
                // state 500 ms after the call.
                final boolean isServiceRunning = ScheduleBlockerUtil.isServiceRunning(reactContext, ScheduleBlockerService.class.getName());
                // The cast keeps only the low 32 bits of the clock, so the code may be negative.
                // Calls made in different milliseconds get different codes.
                int uniqueCodeForBroadcast = (int) System.currentTimeMillis();
                Intent intent;
                if (isServiceRunning) {
                    intent = new Intent(reactContext, ScheduleBlockerBroadcastReceiver.class);
                    // The receiver re-arms while the count is at most 3, so this starting value
                    // allows three re-arms.
                    intent.putExtra(SNOOZED_COUNT, 1);
                    intent.setAction(SNOOZED_BROADCAST);
                } else {
                    intent = new Intent(reactContext, ScheduleBlockerService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                // Both branches carry identical extras, and the receiver copies them all into the
                // service intent, so the service reads the same keys on either path.
                intent.putExtra(NAME, name);
                intent.putExtra(CITY_NAME, cityName);
                intent.putExtra(MODEL_NAME, modelName);
                intent.putExtra(PHONE_NUMBER, phoneNumber);
                intent.putExtra(LANGUAGE_CODE, langCode);
                intent.putExtra(DEEP_LINK, deepLink);
                intent.putExtra(ID, id);
                intent.putExtra(ENQUIRY_ID, enquiryId);
                intent.putExtra(UNIQUE_CODE_FOR_BROADCAST, uniqueCodeForBroadcast);
                if (isServiceRunning) {
                    // A running blocker is not interrupted; the new request waits on an alarm
                    // instead.
                    ScheduleBlockerUtil.setWaitAlarm(reactContext, intent, uniqueCodeForBroadcast);
                } else {
                    // ContextCompat falls back to startService on platforms without
                    // foreground-service starts.
                    ContextCompat.startForegroundService(reactContext, intent);
                }
            }
        }, 500);
    }

    @Override
    public String getName() {
        // JS looks the module up under this name, which differs from the class name.
        return "ScheduleBlocker";
    }
}
