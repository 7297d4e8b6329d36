/*
 * A React Native host activity that renders the JavaScript component "LMSReactNative" and holds
 * helpers for the caller-info feature. The helpers register a receiver for phone-state broadcasts
 * and start or stop CallerInfoService by sending it an intent with an action string. Both service
 * helpers first call isServiceRunning, so a start is sent only when no foreground instance is
 * found and a stop only when one is. The lifecycle overrides only pass through to ReactActivity.
 */
package com.galtenex.lmsapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.ReactActivity;
import com.galtenex.lmsapp.modules.callerinfo.CallerInfoService;
import com.galtenex.lmsapp.modules.callerinfo.PhoneCallReceiver;

public class ActionBarHomeActivity extends ReactActivity {

    /**
     * Created lazily by registerReceiver and set back to null by unRegisterReceiver, so a later
     * register builds a fresh receiver.
     */
    private PhoneCallReceiver myReceiver = null;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void registerReceiver() {
        if (myReceiver == null) {
            myReceiver = new PhoneCallReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");

        if (myReceiver != null) {
            registerReceiver(myReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }

    /**
     * Starting service
     */
    private void startCallerInfoService() {
        if (!isServiceRunning()) {
            // Any exception thrown while starting is swallowed, so a failed start leaves no trace.
            try {
                Intent startIntent = new Intent(this, CallerInfoService.class);
                // The service tells start from stop by this action string; stopping also goes
                // through startService, with "stop_service" as the action.
                startIntent.setAction("start_service");
                startService(startIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stopping service
     */
    private void stopCallerInfoService() {
        if (isServiceRunning()) {
            Intent stopIntent = new Intent(this, CallerInfoService.class);
            stopIntent.setAction("stop_service");
            startService(stopIntent);
        }
    }

    /**
     * Check if service currently running or not
     *
     * @return true if service is running else false
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // A match needs both the class name and the foreground flag, so an instance running in
            // the background counts as not running and a start intent would still be sent.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(CallerInfoService.class.getName())
                    && service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "LMSReactNative";
    }
}
