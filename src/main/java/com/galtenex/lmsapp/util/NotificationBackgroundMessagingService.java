/*
 * Starts the headless JavaScript task RNFirebaseBackgroundMessage when the service's intent
 * carries a "message" bundle, and passes that bundle to the task as a JavaScript map.
 */
package com.galtenex.lmsapp.util;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

public class NotificationBackgroundMessagingService extends HeadlessJsTaskService {

  @Override
  @Nullable
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getBundleExtra("message");
    if (extras != null) {
      WritableMap msg = Arguments.fromBundle(extras);
      // The task gets 60000 ms (60 seconds) and may run while the app is in the foreground.
      return new HeadlessJsTaskConfig("RNFirebaseBackgroundMessage", msg, 60000, true /* whether the task is allowed in foreground */);
    }

    // With no bundle, no config is returned and no task is started.
    return null;
  }
}
