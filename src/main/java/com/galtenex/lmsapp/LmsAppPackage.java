/*
 * Builds a new list of six native modules for one React context, with each module given that same
 * context, and no view managers. MainApplicationTest checks the module names in exactly this list
 * order. AppHost searches this list by class.
 */
package com.galtenex.lmsapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.galtenex.lmsapp.modules.listDialog.CustomDialogModule;
import com.galtenex.lmsapp.modules.makeCall.DialCallModule;
import com.galtenex.lmsapp.modules.scheduleBlocker.ScheduleBlockerModule;
import com.galtenex.lmsapp.modules.shareFile.ShareFileIntentModule;
import com.galtenex.lmsapp.modules.syncadapter.SyncAdapterModuleWork;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates the app's native modules for the JS app.
 */
public class LmsAppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every call creates new module instances, so two calls never share module objects.
        return Arrays.<NativeModule>asList(
                new BridgeModule(reactContext),
                new CustomDialogModule(reactContext),
                new DialCallModule(reactContext),
                new ScheduleBlockerModule(reactContext),
                new ShareFileIntentModule(reactContext),
                new SyncAdapterModuleWork(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Returns an empty list rather than null because the package adds no native views.
        return Collections.emptyList();
    }
}
