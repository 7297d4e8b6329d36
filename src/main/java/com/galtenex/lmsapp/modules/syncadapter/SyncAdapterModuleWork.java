/*
 * Bridges JavaScript to the Android sync framework. The instance method makes sure the sync
 * account exists and then asks SyncUtils for an immediate sync. A static helper takes any Context,
 * finds the live React context through the application's ReactNativeHost, and calls a JavaScript
 * module function with a fixed string. onSyncLoad from OnRefreshListener only logs.
 */
package com.galtenex.lmsapp.modules.syncadapter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.galtenex.lmsapp.MainApplication;

import javax.annotation.Nullable;

public class SyncAdapterModuleWork extends ReactContextBaseJavaModule implements OnRefreshListener {
  private static final String TAG = "SyncAdapterModuleWork.java";

  public ReactContext currentReactContext = null;

  public SyncAdapterModuleWork(ReactApplicationContext reactContext) {
    super(reactContext);
    currentReactContext = reactContext;
  }

  @ReactMethod
  public void syncAdapterAction(String title, final Callback callback) {
    Log.d(TAG, " **** SyncAdapterModuleWork title " + title);
    try {
      // This must run before forceRefreshAll, which looks up the account by type. If the account
      // already exists, this call only logs.
      SyncUtils.createSyncAccount(currentReactContext);
      SyncUtils.forceRefreshAll(currentReactContext);
      Toast.makeText(currentReactContext, "Now check logcat", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @ReactMethod
  public static void syncProcessStart(Context mReactContext, String eventName, @Nullable WritableMap params) {

    Log.d(TAG, " **** Sync Process Start ");
    if (mReactContext != null) {
      // The cast only works if the application context is a MainApplication.
      ReactInstanceManager reactInstanceManager = ((MainApplication)mReactContext.getApplicationContext()).getReactNativeHost().getReactInstanceManager();
      ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
      // This is null until the React instance has built its context; in that case nothing is sent.
      if (reactContext != null) {
        CatalystInstance catalystInstance = reactContext.getCatalystInstance();
        WritableNativeArray writableNativeArray = new WritableNativeArray();
        writableNativeArray.pushString("Hello, JavaScript!");
        Log.d(TAG, " **** Sync Process Start 1");
        // Calls alert on the JavaScript module registered as JavaScriptVisibleToJava, passing the
        // one string from the array.
        catalystInstance.callFunction("JavaScriptVisibleToJava", "alert", writableNativeArray);
      }
    }
  }

  @Override
  public void onSyncLoad() {
    Log.d(TAG, " **** onSyncLoad Start ");
  }

  @Override
  public String getName() {
    return "SyncAdapterModuleWork";
  }
}
