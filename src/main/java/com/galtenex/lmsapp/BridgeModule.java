/*
 * Exposes native calls to JavaScript as the module "NativeBridge" and forwards call events the
 * other way. On construction it registers two local-broadcast receivers that turn
 * "PHONE_CALL_DETAILS" and "CALL_STARTED" intents into device events of the same name, with the
 * extras copied into a map. setCallerInfo hands caller data from JavaScript to the static listener
 * on PhoneCallReceiver. Permission setup is recorded in shared preferences so it runs once:
 * overlayPermission either opens the overlay settings, whose result comes back through the
 * activity listener, or goes straight to requestAllpermission, which saves the done flag before
 * asking for camera and storage access.
 */
package com.galtenex.lmsapp;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galtenex.lmsapp.modules.callerinfo.CallerInfo;
import com.galtenex.lmsapp.modules.callerinfo.PhoneCallReceiver;

public class BridgeModule extends ReactContextBaseJavaModule {
    /**
     * Kept so the broadcast handlers and React methods can reach JS modules, preferences and the
     * current activity.
     */
    private ReactContext reactContext ;
    public static String APP_PREF = "Reacr_LMS_Pref";
    public static String NEVER_ASK_OVERLAY = "overlayDenied";
    /**
     * requestAllpermission sets this key to true; once it is set, every later overlayPermission
     * call returns at once.
     */
    public static String PERMISSION_WORK_DONE = "permissionDone";
    /**
     * Request code for the overlay settings screen, matched again in mActivityEventListener.
     */
    public static int OVERLAY_RESULT_CODE = 5679;

    public BridgeModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Field initializers run right after super(), so mActivityEventListener is already set
        // here; without this registration the overlay result would never reach
        // requestAllpermission.
        reactContext.addActivityEventListener(mActivityEventListener);
        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(reactContext);
            localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WritableMap params = Arguments.createMap();
                    // Missing extras fall back to 0 for the durations and -1 for leadId, while
                    // absent string extras go into the map as null.
                    params.putInt("duration", intent.getIntExtra("duration", 0));
                    params.putInt("totalDuration", intent.getIntExtra("totalDuration", 0));
                    params.putString("number", intent.getStringExtra("number"));
                    params.putInt("leadId", intent.getIntExtra("leadId", -1));
                    params.putString("type", intent.getStringExtra("type"));
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PHONE_CALL_DETAILS", params);
                }
            }, new IntentFilter("PHONE_CALL_DETAILS"));

            localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WritableMap params = Arguments.createMap();
                    params.putString("number", intent.getStringExtra("number"));
                    // Only the number is forwarded for a started call; durations and lead come
                    // later with PHONE_CALL_DETAILS.
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("CALL_STARTED", params);
                    Log.d("ReactAndroid","Send callstarted event");
                }
            }, new IntentFilter("CALL_STARTED"));
        } catch (Exception e) {
            // A registration failure is only printed; the module is still created, just without
            // the receivers that failed.
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setCallerInfo(int id,String enquiryId,String name,String model,String followup,boolean isFavorite,String deeplink) {
        try {
            Log.d("ReactAndroid","Got caller infor from realm");
            // listener is a static field; if it is null the NullPointerException is caught and
            // printed, and the caller info is dropped.
            PhoneCallReceiver.listener.setCallerInfo(new CallerInfo(id, enquiryId, name, model, followup, isFavorite, deeplink));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void overlayPermission(String lang) {
        try {
            // With this build flag false, nothing is saved or requested.
            if(BuildConfig.ENABLE_OVERLAY_PERMISSION == false) {
                return;
            }
            SharedPreferences sharedPref =  reactContext.getSharedPreferences(APP_PREF,Activity.MODE_PRIVATE );
            sharedPref.getBoolean(NEVER_ASK_OVERLAY,false);

            boolean permissionDone = sharedPref.getBoolean(PERMISSION_WORK_DONE,false);
            if(permissionDone) {
                return;
            }
            // Without the overlay grant its settings screen opens first, and its result
            // (OVERLAY_RESULT_CODE) requests the other permissions. getCurrentActivity can be
            // null. The resulting exception is caught, so no flag is saved and nothing is requested.
            Activity activity = reactContext.getCurrentActivity();
            // Before Android M overlays need no runtime grant, so on API 22, for example,
            // requestAllpermission runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())), OVERLAY_RESULT_CODE);
            } else {
                requestAllpermission(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestAllpermission(Activity activity) {
        try {
            SharedPreferences sharedPref = activity.getSharedPreferences(APP_PREF, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // commit writes synchronously and before the request, so the flag is saved even if the
            // user then denies, and the flow is not offered again.
            editor.putBoolean(PERMISSION_WORK_DONE,true);
            editor.commit();
            String[] permissions = {Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if(!hasPermissions(activity,permissions)) {
                // The whole array is requested whenever either permission is missing.
                ActivityCompat.requestPermissions(activity, permissions, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean hasPermissions(Context context, String... permissions) {
        boolean hasAllPermissions = true;
        try {
            // Below M, or with a null context or array, the loop is skipped and true is returned.
            // For example, CAMERA granted but storage not gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        // The loop has no early exit, but the result can only move from true to
                        // false.
                        hasAllPermissions = false;
                    }
                }
            }
        } catch (Exception e) {
            // An exception partway through returns whatever value had been reached.
            e.printStackTrace();
        }
        return hasAllPermissions;
    }

    @ReactMethod
    public void openNotificationSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            Intent intent= null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            }  else {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.getPackageName());
                intent.putExtra("app_package", reactContext.getPackageName());
                intent.putExtra("app_uid", reactContext.getApplicationInfo().uid);
            }
            // A null current activity throws here; the exception is caught and printed, so no
            // settings screen opens.
            reactContext.getCurrentActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ActivityEventListener mActivityEventListener = new ActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Returning from the overlay settings screen (code 5679) runs the permission request.
            // Permissions already granted are not asked for twice.
            if(requestCode == OVERLAY_RESULT_CODE) {
                requestAllpermission(activity);
            }
        }
        @Override
        public void onNewIntent(Intent intent) {

        }
    };


    @Override
    public String getName() {
        // JavaScript looks the module up by this name, as NativeModules.NativeBridge.
        return "NativeBridge";
    }
}
