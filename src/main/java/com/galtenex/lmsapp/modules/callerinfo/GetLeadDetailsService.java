/*
 * Starts the React Native headless JavaScript task "GetLeadDetails", handing it the "number" extra
 * of the start intent.
 */
package com.galtenex.lmsapp.modules.callerinfo;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

public class GetLeadDetailsService extends HeadlessJsTaskService {

    @Override
    @Nullable
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // With no extras at all, null is returned and no task runs. A bundle without "number"
        // still starts the task, with a null number.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            WritableMap data = Arguments.createMap();
            data.putString("number", intent.getStringExtra("number"));
            return new HeadlessJsTaskConfig(
                    "GetLeadDetails",
                    data,
                    60000, // timeout for the task
                    true // whether the task is allowed in foreground
            );
        }
        return null;
    }
}
