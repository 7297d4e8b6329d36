/*
 * Holds the ReactNativeHost for the process and prepares native loading and the notification
 * channel at start. The host asks for the core package and LmsAppPackage. It turns on developer
 * support only in debug builds and loads the JS entry module named index. onCreate initialises
 * SoLoader before the channel work. On O and later it creates a low-importance channel whose id
 * and name come from string resources.
 */
package com.galtenex.lmsapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

/**
 * The application named in the manifest. Its ReactNativeHost lists the packages whose modules the
 * JS app calls.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * Created once per application object, so every caller of getReactNativeHost gets this same
     * host and the instance manager it caches.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // AppHost keeps modules only from the LmsAppPackage entry in this list.
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new LmsAppPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The false flag turns off native exopackage loading. This has to run before React Native
        // loads its native libraries.
        SoLoader.init(this, false);
        // From O on, the foreground services post their notification to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound. Creating a channel again with an existing id
            // does not add a second channel, so this runs safely on every start.
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
